/*
 * Shows the details popup for one quiz pack and lets the player obtain it. onCreateView loads the
 * pack and player from DatabaseHandler and fills the title, up to three description lines, a
 * preview image from Firebase Storage and a price label. A tap on Play or the preview runs
 * packSelected, which may show a video ad for free packs and otherwise calls getPack to check the
 * purchase type and coin balance. Both paths, and a redeemed promo code entered by long-pressing
 * Play, end in downloadFirebasePack, which downloads the pack zip, imports it, charges coins for
 * paid packs and may broadcast completion. The shared pd dialog shows download progress, and
 * processClick blocks repeated taps until a failure path clears it.
 */
package com.zalrilor.onehundredpicsquiz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.felipecsl.gifimageview.library.GifImageView;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.mediabrix.android.api.MediabrixAPI;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.IOException;

public class ProductFragment extends Fragment {
    String TAG="ProductFragment";
    /**
     * Progress dialog for the current download; every entry path replaces it, and the download
     * callbacks update and dismiss whichever one is current.
     */
    private ProgressDialog pd;
    View view;
    DatabaseHandler dbase;
    Player player;
    Pack pack;
    Context mContext;
    SharedPreferences appPreferences;
    Typeface regularTF;
    Typeface boldTF;
    Button closeButton;
    Button playButton;
    Boolean activityLoad = false;
    /**
     * Tap gate: the first tap sets it false so further taps do nothing; only the failure paths
     * (download failure, IOException, low space, too few coins) set it back to true.
     */
    boolean processClick = true;
    SoundPlayer sp;
    /**
     * Pack shown by this popup; onSaveInstanceState stores it and onCreateView restores it after
     * recreation.
     */
    int packID;
    /**
     * The close button dismisses this window, so it must be set before that button can be tapped.
     */
    PopupWindow popupWindow;
    boolean isTablet = false;
    ParseFile packImage = null;
    /**
     * Kept so the progress dialog's Cancel button can stop the running storage download.
     */
    FileDownloadTask downloadTask;
    Boolean videoCompleted = false;
    /**
     * When true, a successful import sends the "pack-download-complete" local broadcast.
     */
    Boolean returnedFromAd = false;
    Boolean downloadComplete = false;
    Boolean videoReady = false;
    Boolean rewardAvailable = false;

    /**
     * Gets a new instance of this fragment.
     * @return An instance of this fragment.
     */
    public static ProductFragment newInstance(){
        return new ProductFragment();
    }
    /**
     * Relies on onAttach having already set mContext, appPreferences, sp and boldTF, because the
     * fragment lifecycle runs onAttach before onCreateView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Get View
        view = inflater.inflate(R.layout.product_popup, container, false);
        //Button Mappings
        closeButton = view.findViewById(R.id.closebutton);
        //Close button event
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick( View arg0 ){
                System.out.println("Close product popup");
                sp.playTap();
                popupWindow.dismiss();
            }
        });
        //Play button global init
        playButton = view.findViewById(R.id.playbutton);
        //Play button event
        playButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0){
                // The first tap clears the gate, so a second tap made while the download is still
                // running is ignored.
                if(processClick) {
                    processClick = false;
                    sp.playTap();
                    packSelected();
                }
            }
        });

        // Long press opens a promo code dialog instead of starting the normal purchase flow.
        playButton.setOnLongClickListener(new View.OnLongClickListener(){//Promo code entry
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                alert.setTitle("100 PICS");
                alert.setMessage("Enter promotion code:");

                final EditText input = new EditText(mContext);
                alert.setView(input);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        Crashlytics.log(Log.INFO, TAG, "playButton-setOnLongClickListener | Promo code:"+value);

                        ParseQuery<ParseObject> query = ParseQuery.getQuery("PromoCodes");
                        query.whereEqualTo("type","pack");
                        // getFirst runs the query synchronously and throws ParseException when no
                        // PromoCodes row matches both the type and the entered id, so a wrong code
                        // only reaches the logging catch below.
                        try{
                            // get(value) would drop the type constraint
                            ParseObject promoCodeObject = query.whereEqualTo("objectId", value).getFirst();

                            Log.d("Promo code lookup", "Retrieved "+promoCodeObject.getInt("count")+" packs");
                            int count = promoCodeObject.getInt("count");
                            // A positive count grants the pack: setting purchase type 0 makes the
                            // later coin deduction in onSuccess skip it, because that deduction
                            // only runs for type 1.
                            if(count>0){
                                pack.setPurchaseType(0);

                                pd = new ProgressDialog(mContext);
                                pd.setTitle(getString(R.string.downloading));
                                pd.setMessage(getString(R.string.pleasewait));
                                pd.setCancelable(true);
                                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                pd.setIndeterminate(false);
                                pd.setMax(100);
                                pd.setCanceledOnTouchOutside(false);
                                // Cancel dismisses the dialog, logging any error from doing so,
                                // and cancels whichever transfer object is set. The other three
                                // progress dialogs in this class are built the same way.
                                pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            Crashlytics.logException(e);
                                        }
                                        if(packImage!=null) {
                                            packImage.cancel();
                                        }
                                        if(downloadTask!=null) {
                                            downloadTask.cancel();
                                        }
                                    }
                                });
                                pd.show();

                                downloadFirebasePack(true);

                            }
                            // The stored count drops by one after each lookup. For example, 3 is
                            // saved as 2, while 1 becomes 0 and the row is deleted in the
                            // background.
                            count--;
                            if(count<1){
                                promoCodeObject.deleteEventually();
                            }else{
                                promoCodeObject.put("count", count);
                                promoCodeObject.saveInBackground();
                            }

                        }catch(ParseException pe){
                            Log.d(TAG,"playButton-setOnLongClickListener | Promo code lookup failed");
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        //Load player data.
        dbase = DatabaseHandler.getInstance(mContext);
        // Restores the pack id after recreation; it pairs with onSaveInstanceState below.
        if(savedInstanceState != null){
            packID = savedInstanceState.getInt("packID");
        }
        pack = dbase.getPack(packID);
        player = dbase.getPlayer();

        //Pack Details Loading
        TextView packTitle = view.findViewById(R.id.packname);
        packTitle.setText(pack.getTitle());
        packTitle.setTypeface(boldTF);
        // The description holds up to three parts separated by '|', which is escaped because split
        // takes a regex. For example, "New|Fifty pics|Hard" fills all three views, and any parts
        // after the third are ignored.
        String[] descriptions = pack.getDescription().split("\\|");
        // split always returns at least one element, so with an empty description the first view
        // receives an empty string.
        if(descriptions.length > 0){
            TextView packDescriptionTitle = view.findViewById(R.id.packdescriptiontitle);
            packDescriptionTitle.setText(descriptions[0]);
            packDescriptionTitle.setTypeface(boldTF);
        }
        if(descriptions.length > 1){
            TextView packDescription1 = view.findViewById(R.id.packdescription1);
            packDescription1.setText(descriptions[1]);
            packDescription1.setTypeface(boldTF);
        }
        if(descriptions.length > 2) {
            TextView packDescription2 = view.findViewById(R.id.packdescription2);
            packDescription2.setText(descriptions[2]);
            packDescription2.setTypeface(boldTF);
        }

        //Load Pack Image Preview - Glide ref
        GifImageView packPreviewImage = view.findViewById(R.id.previewpicture);
        // Tapping the preview does the same as Play and is gated by the same flag.
        packPreviewImage.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0){
                if(processClick){
                    processClick = false;
                    sp.playTap();
                    packSelected();
                }
            }
        });
        // StorageReference
        StorageReference ppRef = App.firebaseStorageRef.child("packpreviewimages/"+packID+".jpg");
        // Load the image using Glide
        Glide.with( this /* context */ )
                .using( new FirebaseImageLoader() )
                .load( ppRef )
                .into( packPreviewImage );

        TextView caption = view.findViewById(R.id.caption);
        caption.setTypeface(boldTF);
        TextView coinText = view.findViewById(R.id.cointext);
        //Pack Type switch
        int purchaseType = pack.getPurchaseType();
        Log.d("PRODUCT","Purchase Type: "+purchaseType);
        // The footer appears only when ads are on (true if the preference was never set) and the
        // ad config gives a positive video count for this pack's purchase type.
        if(appPreferences.getBoolean("showads", true)&&((purchaseType == 1 && App.adConfig.getPaidPackVideo()>0) || (purchaseType == 0 && App.adConfig.getFreePackVideo()>0))){
            TextView footerText = view.findViewById(R.id.packfooter);
            footerText.setVisibility(View.VISIBLE);
        }
        // Purchase types other than 0 and 1 leave the coin label as the layout set it.
        if (purchaseType == 0) {
            coinText.setText("FREE");
        } else if (purchaseType == 1) {
            int purchaseCoins = pack.getCoins();
            // A global override of -1 or less means none. Any other value replaces the price shown
            // and is written into the pack, so an override of 0 shows "FREE" and the later
            // purchase spends 0 coins.
            if(App.packCoinsOverride>-1){
                purchaseCoins = App.packCoinsOverride;
                if(purchaseCoins == 0) {
                    coinText.setText("FREE");
                }else{
                    coinText.setText(String.valueOf(purchaseCoins));
                }
                pack.setCoins(purchaseCoins);
            }else{
                coinText.setText(String.valueOf(purchaseCoins));
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt("packID", packID);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mContext = context;
        appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sp = App.sp;
        boldTF = App.boldTF;
    }

    /**
     * Decides whether the player may have the pack. Type 0 downloads right away, and type 1
     * downloads only if coins cover the price. For example, 150 coins against a 200-coin pack
     * takes the last branch. Coins are not spent here but after a successful import.
     */
    private void getPack(){
        int coins = player.getCoins();
        int packCoins = pack.getCoins();
        int packPurchaseType = pack.getPurchaseType();

        if(packPurchaseType==0) {//Free Pack
            pd = new ProgressDialog(mContext);
            pd.setTitle(getString(R.string.downloading));
            pd.setMessage(getString(R.string.pleasewait));
            pd.setCancelable(true);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.setCanceledOnTouchOutside(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    if(packImage!=null) {
                        packImage.cancel();
                    }
                    if(downloadTask!=null) {
                        downloadTask.cancel();
                    }
                }
            });
            pd.show();

            downloadFirebasePack(true);

        }else if(packPurchaseType==1&&coins>=packCoins){//Paid Pack
            pd = new ProgressDialog(mContext);
            pd.setTitle(getString(R.string.downloading));
            pd.setMessage(getString(R.string.pleasewait));
            pd.setCancelable(true);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.setCanceledOnTouchOutside(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    if(packImage!=null) {
                        packImage.cancel();
                    }
                    if(downloadTask!=null) {
                        downloadTask.cancel();
                    }
                }
            });
            pd.show();

            dbase.getPlayerPack(player.getId(), packID);

            downloadFirebasePack(true);
        }else{//Too few coins
            // Re-enables taps so the player can try again; no message is shown.
            processClick = true;
        }
    }

    /**
     * For a free pack with ads enabled, a ready and enabled ad placement is shown while the
     * download starts at the same time, with the rescue placement checked before the rally one.
     * Every other case goes straight to getPack.
     */
    private void packSelected(){
        dbase.getPlayerPack(player.getId(), packID);

        Boolean adsOn = appPreferences.getBoolean("showads", true);

        if(adsOn && pack.getPurchaseType() == 0 && ((App.mediaBrixRescuePackReady && App.mbTopEnable) || (App.mediaBrixRallyReady && App.mbRallyTopEnable))){
            pd = new ProgressDialog(mContext);
            pd.setTitle(getString(R.string.downloading));
            pd.setMessage(getString(R.string.pleasewait));
            pd.setCancelable(true);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.setCanceledOnTouchOutside(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    if(packImage!=null) {
                        packImage.cancel();
                    }
                    if(downloadTask!=null) {
                        downloadTask.cancel();
                    }
                }
            });
            pd.show();

            //Start Firebase packs
            if(App.mediaBrixRescuePackReady && App.mbTopEnable){ //MediaBrix Reward Video Ad
                MediabrixAPI.getInstance().show(mContext, "Android_Rescue_Pack");
                // The rescue ad path passes false as the createPlayerPack flag to importPack,
                // while the rally path passes true.
                downloadFirebasePack(false);
            }else if(App.mediaBrixRallyReady && App.mbRallyTopEnable){ //MediaBrix Pack Ad
                rewardAvailable = true;
                MediabrixAPI.getInstance().show(mContext, "Android_Rally");
                downloadFirebasePack(true);
            }
        }else{
            Log.d(TAG, "packSelected | Skip ad - Non ready or disabled");
            // Marks the flag so a successful import sends the completion broadcast; the ad paths
            // above leave it unchanged.
            returnedFromAd=true;
            getPack();
        }
    }

    /**
     * Downloads packs/<id>.zip into a cache temp file, then imports it on success.
     * createPlayerPack is passed through to DatabaseHandler.importPack.
     */
    private void downloadFirebasePack(final Boolean createPlayerPack){
        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | PackID: "+packID);
        File intPacksDir = mContext.getDir("packs", Context.MODE_PRIVATE);
        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Internal free space: "+intPacksDir.getFreeSpace());
        // Requires more than 15 * 1024 * 1024 = 15,728,640 bytes free in the internal packs dir
        // before starting, even though the import may later go to external storage.
        if(intPacksDir.getFreeSpace()>15*1024*1024){
            // For example, pack 7 is read from packs/7.zip in the storage bucket.
            final String fileLocation = "packs/"+String.valueOf(packID)+".zip";
            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Pack Location: "+fileLocation);
            StorageReference packFileRef = App.firebaseStorageRef.child(fileLocation);
            try {
                //Use local temp file
                final File packFile = File.createTempFile("pack", "zip", mContext.getCacheDir());
                Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Local file: "+packFile.getAbsolutePath());
                downloadTask = packFileRef.getFile(packFile);
                downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // The import uses the DatabaseHandler singleton fetched here, while the
                        // coin update below goes through the dbase field.
                        DatabaseHandler db = DatabaseHandler.getInstance(mContext);
                        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Pack File Size: "+packFile.length());

                        Boolean storageFound = false;
                        Boolean importSuccessful = false;
                        //First test if external storage is available first
                        if(isExternalStorageWritable()){
                            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | External available + writable");
                            File extDir = mContext.getExternalFilesDir(null);
                            File extPacksDir = new File(extDir, "packs");
                            // The return value of mkdir is ignored, so an existing directory is
                            // fine.
                            extPacksDir.mkdir(); //Make the dir if needed
                            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | External free space: "+extPacksDir.getFreeSpace());
                            if(extPacksDir.getFreeSpace()>packFile.length()){//enough space exists on primary
                                // The boolean after the target directory is true here for external
                                // storage and false in the internal call below.
                                importSuccessful = db.importPack(packFile, mContext, packID, player.Id, false, extPacksDir, true, createPlayerPack);
                                storageFound = true;
                                Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | External");
                            }
                        }

                        if(!storageFound){
                            //If storage was not found in external, try internal storage
                            File intPacksDir = mContext.getDir("packs", Context.MODE_PRIVATE);
                            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Internal free space: "+intPacksDir.getFreeSpace());
                            if(intPacksDir.getFreeSpace()>packFile.length()){
                                importSuccessful = db.importPack(packFile, mContext, packID, player.Id, false, intPacksDir, false, createPlayerPack);
                                storageFound = true;
                            }
                        }

                        //Clean up
                        try {
                            // The dialog is dismissed before any result is shown, and errors from
                            // dismissing are swallowed.
                            if(pd!=null) {
                                pd.dismiss();
                            }
                        } catch(Exception e){
                        }
                        packFile.delete();
                        // The zip did not fit in either location, so the pack-space error dialog
                        // is shown.
                        if(!storageFound) {
                            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Storage Error");
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                            alertDialogBuilder.setTitle(R.string.error);
                            alertDialogBuilder
                                    .setMessage(R.string.packspaceerror)
                                    .setCancelable(true)
                                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }else{
                            // An import failure is only logged.
                            if(!importSuccessful) {
                                Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Import Error");
                            } else {
                                Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Pack Download & Import OK");
                                downloadComplete = true;

                                //Validate Player pack to determine coin spend.
                                if(pack.getPurchaseType()==1 && dbase.validatePackDownload(player.getId(), pack.getId())) {
                                    //Spend coins correct amount and update pack coins purchase
                                    dbase.spendPlayerCoins(player.getId(), pack.getCoins(), pack.getId());
                                    //pack purchase
                                    int coins = player.getCoins();
                                    coins -= pack.getCoins();
                                    player.setCoins(coins);
                                    //Update player obj
                                    dbase.updatePlayer(player);
                                }

                                // Listeners registered with LocalBroadcastManager for this action
                                // learn that the pack is ready.
                                if(returnedFromAd){
                                    Intent dlIntent = new Intent("pack-download-complete");
                                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(dlIntent);
                                }
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle any errors
                        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | onFailure: " + exception.getMessage());
                        // A failed download re-enables taps, removes the temp file and closes the
                        // dialog.
                        processClick = true;
                        packFile.delete();
                        try {
                            if(pd!=null) {
                                pd.dismiss();
                            }
                        } catch(Exception e){
                        }
                    }
                }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Converts bytes to a percent for the 0-100 dialog; for example, 3,000,000
                        // of 12,000,000 bytes gives 25.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        if(pd!=null) {
                            pd.setProgress((int) progress);
                        }
                    }
                });
            } catch (IOException e) {
                // Error
                processClick = true;
                // Reached when the temp file cannot be created; taps are re-enabled and the dialog
                // is closed.
                try {
                    if(pd!=null) {
                        pd.dismiss();
                    }
                } catch(Exception e2){
                }
            }
        }else{
            // The internal free-space check failed: an error dialog is shown, the progress dialog
            // is closed and taps are re-enabled.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder
                    .setMessage("The pack could not be downloaded due to insufficient free space.  Please free up some space and try again.")
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            pd.dismiss();
            processClick = true;
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; states such as MEDIA_MOUNTED_READ_ONLY return
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
