/*
 * Builds the pack store screen: a horizontal list of the player's packs in play, and four category
 * rows of packs not yet owned, all read from the local DatabaseHandler. onAttach loads the player,
 * registers five local broadcast receivers, starts OpenIAB setup, and clears the store sync
 * timestamp when the locale changes. onStart wires the five RecyclerViews and starts loadStore
 * once. loadStore's onPostExecute calls showMyPacks and showStore, which rebuild each adapter
 * together with the list its click listener indexes. downloadParseStore and
 * downloadParseStoreImages pull Parse rows changed since a stored updatedAt time and then rerun
 * loadStore. Tapping a pack that is owned but not downloaded leads to downloadFirebasePack, which
 * fetches a zip and imports it to external or internal storage.
 */
package com.zalrilor.onehundredpicsquiz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.mediabrix.android.api.MediabrixAPI;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.onesignal.OneSignal;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

/**
 * A support Fragment. The framework must call onAttach before onCreateView and onStart, because
 * those read player, db and appPreferences, which only onAttach sets.
 */
public class StoreFragment extends Fragment {

    /**
     * Store-neutral SKU ids used with OpenIAB. The static block below maps each one to its Amazon
     * store id, and mGotInventoryListener checks SKU_NOADS against the inventory.
     */
    static final String SKU_10000COINS = "10000coins";
    static final String SKU_10000COINSPROMO = "10000coinspromo";
    static final String SKU_150COINS = "150coins";
    static final String SKU_2000COINS = "2000coins";
    static final String SKU_350COINS = "350coins";
    static final String SKU_4000COINS = "4000coins";
    static final String SKU_750COINS = "750coins";
    static final String SKU_NOADS = "noads";
    static final String SKU_SKIPWORD = "skipword";

    // Map the store SKUs for the Amazon app store
    static {
        // Each Amazon id is App.PackageName plus the store-neutral SKU, so "150coins" maps to
        // App.PackageName + ".150coins". The block runs when the class loads, so the mapping is in
        // place before onAttach creates mHelper.
        OpenIabHelper.mapSku(SKU_150COINS, "com.amazon.apps", App.PackageName + ".150coins");
        OpenIabHelper.mapSku(SKU_350COINS, "com.amazon.apps", App.PackageName + ".350coins");
        OpenIabHelper.mapSku(SKU_750COINS, "com.amazon.apps", App.PackageName + ".750coins");
        OpenIabHelper.mapSku(SKU_2000COINS, "com.amazon.apps", App.PackageName + ".2000coins");
        OpenIabHelper.mapSku(SKU_4000COINS, "com.amazon.apps", App.PackageName + ".4000coins");
        OpenIabHelper.mapSku(SKU_10000COINS, "com.amazon.apps", App.PackageName + ".10000coins");
        OpenIabHelper.mapSku(SKU_10000COINSPROMO, "com.amazon.apps", App.PackageName + ".10000coinspromo");
        OpenIabHelper.mapSku(SKU_SKIPWORD, "com.amazon.apps", App.PackageName + ".skipword");
        OpenIabHelper.mapSku(SKU_NOADS, "com.amazon.apps", App.PackageName + ".noads");
    }

    /**
     * Set in onAttach and used for every database, preference, file and dialog call. The methods
     * that use it therefore need the fragment to be attached first.
     */
    Context mContext;
    View view;
    DatabaseHandler db;
    /**
     * The local player row. It is reloaded from db by initGame, by the reset receiver and by the
     * IAP receiver, so a coin or pack change stored by other code shows up only after one of those
     * runs.
     */
    Player player;
    SharedPreferences appPreferences;
    /**
     * Replaced by each downloadFirebasePack call. The success, failure and IOException paths all
     * dismiss whichever dialog the field holds when they run.
     */
    private ProgressDialog pd;
    ParseUser currentUser;
    /**
     * Read from the "gplus" preference, where "-" means no id is stored. initGame calls
     * refreshMyPacks only when the value is not "-". refreshMyPacks queries with this value as
     * facebookId when the Parse user is not Facebook-linked.
     */
    String gPlusId;
    private AppEventsLogger logger;
    /**
     * appLangID joins the language and the lowercased country. For language "en" and country "US",
     * appCountry is "us" and appLangID is "en-us". loadStore passes appLangID to getAllPacks, and
     * onAttach saves it to spot a locale change.
     */
    String appLanguage, appLanguageVariant, appCountry, appLangID;
    /**
     * Stays 0 when the package lookup in onAttach throws. It is passed to addParsePacks with each
     * store sync.
     */
    int appVersionCode;
    static String TAG = "StoreFragment";
    /**
     * Each list is the one its RecyclerView adapter currently shows. The click listeners fetch by
     * adapter position, so a list and its adapter must always be replaced together, as showMyPacks
     * and showStore do.
     */
    private ArrayList<APack> myPackList;
    private ArrayList<APack> storePackList1;
    private ArrayList<APack> storePackList2;
    private ArrayList<APack> storePackList3;
    private ArrayList<APack> storePackList4;
    /**
     * The most recent Firebase download. The progress dialog's cancel button cancels it.
     */
    FileDownloadTask downloadTask;

    /**
     * showAd calls isReady on both interstitials in its MoPub branches, so both must be assigned
     * before showAd reaches those branches.
     */
    public MoPubInterstitial mInterstitial;
    public MoPubInterstitial mVideoInterstitial;
    private MoPubView moPubView;

    Button fbButton, coinButton, popButton;

    //Encryption
    private static Cipher encipher;
    /**
     * The ciphers and the key are static, so one AES key serves the whole process. loadKey creates
     * them and publishes the key and the decryption cipher through App.key and App.decipher.
     */
    private static Cipher decipher;
    static Key key = null;

    /**
     * Static, so each fragment instance overwrites the same views and adapters in onStart,
     * showStore and showMyPacks.
     */
    private static RecyclerView recyclerView;
    private static RecyclerView storeRecyclerView1;
    private static RecyclerView storeRecyclerView2;
    private static RecyclerView storeRecyclerView3;
    private static RecyclerView storeRecyclerView4;
    private static MyRecyclerViewAdapterFragment myAdapter;
    private static MyRecyclerViewAdapterFragment storeAdapter1;
    private static MyRecyclerViewAdapterFragment storeAdapter2;
    private static MyRecyclerViewAdapterFragment storeAdapter3;
    private static MyRecyclerViewAdapterFragment storeAdapter4;

    /**
     * Guards the one-time part of onStart: the item decorations and the first loadStore. Without
     * it, every onStart would stack another decoration onto the same lists and start another load.
     */
    Boolean activityLoad = false;
    Boolean storeAvailable = false;
    /**
     * Set back to true by onStart, when the offline dialog is dismissed, and after showAd's
     * allowed branch.
     */
    boolean processClick = true;

    OpenIabHelper mHelper;

    private RelativeLayout adLayout;
    RelativeLayout popLayout, coinLayout, coinHolderLayout;
    ImageView logoImageView;
    TextView coinText;
    /**
     * Read from the "tutorialstep" preference in onStart. At step 1 the store tutorial dialog
     * appears and the stored step moves to 2, so the dialog shows only once.
     */
    int tutorialStep;
    public static View.OnClickListener myOnClickListener;

    // Replaced whole by each loadStore, which may run while another one finishes
    volatile ArrayList<ArrayList> storePackList;

    private SmoothLinearLayoutManager layoutManager, storeLayoutManager1,
            storeLayoutManager2, storeLayoutManager3, storeLayoutManager4;

    boolean isTablet = false;

    boolean newSessionStoreRefresh = false;

    /**
     * Makes showStore call App.getInstance().setupFirebaseStore() only on its first run in this
     * fragment instance.
     */
    boolean storeInitialised = false;

    Boolean flashSaleNeedsShowing = false;

    /**
     * Refilled by each showStore from the player's packs. Only key presence is checked, and the
     * value is always true.
     */
    Map<Integer, Boolean> playerPackMap = new HashMap<>();

    /**
     * Sets no arguments; the fragment does all of its setup in onAttach and onStart.
     */
    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    private Boolean showAd = false;

    /**
     * Shows the coin count taken from the player that onAttach loaded. After that, only
     * mIAPReceiver updates coinText.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_store, container, false);
        coinText = view.findViewById(R.id.storecointext);
        coinText.setText(String.valueOf(player.getCoins()));
        return view;
    }

    /**
     * Sets up the order that the rest of the fragment relies on. The player and preferences come
     * first, then the encryption key, the receivers, the locale values, the version code, and
     * finally the billing helper.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        // The player is loaded here because onCreateView, which the framework calls after
        // onAttach, reads player.getCoins().
        db = DatabaseHandler.getInstance(mContext);
        player = db.getPlayer();
        // With readAgain false, the defaults from R.xml.preferences are applied only the first
        // time, so values the user has already set are kept.
        PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
        appPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        logger = AppEventsLogger.newLogger(mContext);

        gPlusId = appPreferences.getString("gplus", "-");

        // bitmapForPackID and bytesForPackID decrypt with key and decipher, so loadKey must run
        // before either of them.
        loadKey();

        // Five receivers are registered here, and onDetach removes all of them. Any receiver added
        // here needs a matching unregister there.
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mMessageReceiver, new IntentFilter("fb-login-complete"));
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mResetReceiver, new IntentFilter("reset-complete"));
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mIAPReceiver, new IntentFilter("iap-purchase-complete"));
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mDLReceiver, new IntentFilter("pack-download-complete"));
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mStoreRefreshTriggerReceiver, new IntentFilter("store-refresh-complete"));

        //Language Check
        appLanguage = Locale.getDefault().getLanguage();
        appLanguageVariant = Locale.getDefault().getVariant();
        appCountry = Locale.getDefault().getCountry().toLowerCase();
        appLangID = appLanguage + "-" + appCountry.toLowerCase();

        // Any exception from the package lookup is ignored, and appVersionCode stays 0.
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        } catch (Exception err) {

        }

        // Cleared before setup starts and set to true only in the success callback, so a failed
        // setup leaves it false.
        App.iapHelperReady = false;
        // Created with an empty options map.
        mHelper = new OpenIabHelper(mContext, new HashMap<String, String>());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    App.iapHelperReady = true;
                    // The inventory is queried only after a successful setup. The listener then
                    // restores the no-ads purchase if the inventory has it.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

        Crashlytics.log(Log.INFO, TAG, "onCreate" +
                " | AppLanguage: " + appLanguage +
                " | AppLanguageVariant: " + appLanguageVariant +
                " | AppCountry: " + appCountry +
                "| AppLangID: " + appLangID);

        // On a first run both stored values are "". appLangID always contains "-", so it never
        // equals "", and the block below always runs once, saving the current locale.
        String lastAppLangID = appPreferences.getString("appLangID", "");
        String lastAppCountry = appPreferences.getString("appCountry", "");
        if ((!appLangID.equals(lastAppLangID)) || (!appCountry.equals(lastAppCountry))) {

            Crashlytics.log(Log.INFO, TAG, "onCreate | Language Changed");

            SharedPreferences.Editor editor = appPreferences.edit();
            // Zero makes the next downloadParseStore treat the sync as a reset. It fetches every
            // Store row changed since time 0 and calls resetStorePacks, so names come back in the
            // new language.
            editor.putLong("storelastupdate", 0);
            editor.putString("appLangID", appLangID);
            editor.putString("appCountry", appCountry);
            editor.commit();

        }

        Crashlytics.setString("Language", appLanguage);
        Crashlytics.setString("Country", appCountry);

    }

    /**
     * Uses the mContext saved in onAttach to reach the same LocalBroadcastManager the receivers
     * were registered with.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The receivers registered in onAttach go with the fragment
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mResetReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mIAPReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDLReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStoreRefreshTriggerReceiver);
    }

    /**
     * Online, this shows the product popup for packID. Offline, it shows an alert, and
     * both OK and cancel re-enable clicks.
     */
    private void selectStorePack(final int packID) {

        // Only the offline branch resets processClick; the online branch leaves it to the product
        // popup's code.
        if (isOnline() == true) {

            Crashlytics.log(Log.INFO, TAG, "showStore-onClick | Pack Selected: " + packID);

            // packID is set on the fragment before it is added, so it is already in place when the
            // fragment creates its view.
            final ProductFragment productFragment = ProductFragment.newInstance();
            productFragment.packID = packID;
            // commitNow runs the transaction at once, so the fragment's view can be read on the
            // next line. A plain commit would leave the transaction pending.
            getChildFragmentManager().beginTransaction().add(productFragment, "product").commitNow();
            View popupView = productFragment.getView();
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // A focusable popup receives key events, so the back key reaches it and dismisses it.
            popupWindow.setFocusable(true);
            // The product fragment gets its own window so that its Close control can dismiss it.
            // That fires the dismiss listener below.
            productFragment.popupWindow = popupWindow;
            // Closed by Close or the back key, the popup's fragment goes too
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    getChildFragmentManager().beginTransaction().remove(productFragment).commit();
                }
            });

            // Show the popup just below the fragment view
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // For a view whose top-left corner is at (0, 200) on screen and whose height is 1000,
            // the popup's top-left corner goes to (0, 1200).
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.getHeight());

        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage(getString(R.string.storetutorialstoreunavailable)).setCancelable(true).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Both the OK button and a cancel, such as the back key or a touch outside,
                    // set processClick back to true, so store taps work again either way.
                    processClick = true;

                    dialog.cancel();
                }
            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            processClick = true;
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }

    }

    @Override
    public void onStart() {
        // Runs on every start. The list setup is repeated each time, and the activityLoad block
        // below runs only on the first start of this instance.
        super.onStart();

        // The packs-in-play title uses the shared App.regularTF typeface.
        TextView packsInPlayTitle = view.findViewById(R.id.piptitle);
        packsInPlayTitle.setTypeface(App.regularTF);

        // Get a handle to the RecyclerView.
        recyclerView = view.findViewById(R.id.piplist);

        // Fixed size means changes to the items do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // Each list gets its own listener type, because each one fetches from a different backing
        // list by position.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new OnItemClickListener()));

        // Every list uses the same horizontal SmoothLinearLayoutManager setup, with no reversed
        // layout.
        layoutManager = new SmoothLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false, 500);

        recyclerView.setLayoutManager(layoutManager);

        // Get a handle to the RecyclerView.
        storeRecyclerView1 = view.findViewById(R.id.storelist1);
        storeRecyclerView1.setHasFixedSize(true);
        storeRecyclerView1.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new OnStore1ItemClickListener()));
        storeLayoutManager1 = new SmoothLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false, 500);
        storeRecyclerView1.setLayoutManager(storeLayoutManager1);

        // Get a handle to the RecyclerView.
        storeRecyclerView2 = view.findViewById(R.id.storelist2);
        storeRecyclerView2.setHasFixedSize(true);
        storeRecyclerView2.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new OnStore2ItemClickListener()));
        storeLayoutManager2 = new SmoothLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false, 500);
        storeRecyclerView2.setLayoutManager(storeLayoutManager2);

        // Get a handle to the RecyclerView.
        storeRecyclerView3 = view.findViewById(R.id.storelist3);
        storeRecyclerView3.setHasFixedSize(true);
        storeRecyclerView3.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new OnStore3ItemClickListener()));
        storeLayoutManager3 = new SmoothLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false, 500);
        storeRecyclerView3.setLayoutManager(storeLayoutManager3);

        // Get a handle to the RecyclerView.
        storeRecyclerView4 = view.findViewById(R.id.storelist4);
        storeRecyclerView4.setHasFixedSize(true);
        storeRecyclerView4.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new OnStore4ItemClickListener()));
        storeLayoutManager4 = new SmoothLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false, 500);
        storeRecyclerView4.setLayoutManager(storeLayoutManager4);

        // tutorialStep is read again on each start. The step-1 dialog below is still shown only on
        // the first start of this instance.
        tutorialStep = appPreferences.getInt("tutorialstep", 0);

        if (tutorialStep == 0) {

            // The firstpackload string resource must hold a plain integer, or parseInt throws
            // here. The value is only logged.
            int loadPackId = Integer.parseInt(getString(R.string.firstpackload));
            Crashlytics.log(Log.INFO, TAG, "onCreate | PackID: " + loadPackId);

        }

        // The top margin of the first store row is reused as the spacing between items in all five
        // lists. The cast requires the list's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) storeRecyclerView1.getLayoutParams();
        App.storeTopMargin = lp.topMargin;
        Log.d(TAG, "Store Top Margin: " + App.storeTopMargin);

        // Clears any click lock left over from before the fragment stopped.
        processClick = true;

        if (!activityLoad) {

            activityLoad = true;

            // The decorations are added only once, inside the activityLoad guard, so the spacing
            // does not grow on each restart.
            recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(App.storeTopMargin));
            storeRecyclerView1.addItemDecoration(new HorizontalSpaceItemDecoration(App.storeTopMargin));
            storeRecyclerView2.addItemDecoration(new HorizontalSpaceItemDecoration(App.storeTopMargin));
            storeRecyclerView3.addItemDecoration(new HorizontalSpaceItemDecoration(App.storeTopMargin));
            storeRecyclerView4.addItemDecoration(new HorizontalSpaceItemDecoration(App.storeTopMargin));

            Crashlytics.log(Log.INFO, "StoreActivity-onWindowFocusChanged", "About to loadStore");
            // Runs on the shared thread pool rather than the default serial executor. This lets it
            // overlap with other AsyncTasks, including other loadStore runs.
            new loadStore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (tutorialStep == 1) {

                // The step is saved before the dialog is shown, so the tutorial is not repeated
                // even if the user leaves without pressing OK.
                SharedPreferences.Editor editor = appPreferences.edit();
                editor.putInt("tutorialstep", 2);
                editor.commit();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setTitle(getString(R.string.storetutorialtitle));
                alertDialogBuilder.setMessage(getString(R.string.storetutorialmessage))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }

        }

    }

    /**
     * Reloads the player, then syncs the Parse account in one of three ways. With no Parse user,
     * it signs up with the advertising id or logs in if that name is taken. A Facebook-linked user
     * refreshes packs and reconciles adsDay. Any other user fetches the cloud packs. Last, it tags
     * the device with OneSignal for each owned pack.
     */
    public void initGame() {
        // db and player are fetched again so the method works from the current stored player.
        db = DatabaseHandler.getInstance(mContext);
        player = db.getPlayer();

        // A null current user means no Parse session is saved on the device.
        currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {

            Log.d(TAG, "No user logged in");

            if (App.adId != null) {

                Log.d(TAG, "Login user with ADID: " + App.adId);

                // The password is this install's own secret: the advertising id is shared with
                // every ad network
                String secret = appPreferences.getString("userpassword", null);
                // The password is generated only once and saved before it is used. Later runs, and
                // the login fallback below, send the same value.
                if (secret == null) {
                    secret = UUID.randomUUID().toString();
                    appPreferences.edit().putString("userpassword", secret).commit();
                }
                final String password = secret;

                // The advertising id is the username, so a second install reporting the same id
                // hits USERNAME_TAKEN and falls through to login.
                ParseUser user = new ParseUser();
                user.setUsername(App.adId);
                user.setPassword(password);

                user.signUpInBackground(new SignUpCallback() {
                    public void done(com.parse.ParseException e) {
                        if (e == null) {

                            Log.d(TAG, "Parse user signup complete.");

                        } else {

                            Log.d(TAG, "Parse user signup failure.");

                            // Sign up didn't succeed.
                            // Look at the ParseException to figure out what went wrong
                            if (e.getCode() == ParseException.USERNAME_TAKEN) {

                                // The login succeeds only when the saved password matches the one
                                // this username was signed up with. On success, the cloud values
                                // are copied over the local ones.
                                ParseUser.logInInBackground(App.adId, password, new LogInCallback() {
                                    public void done(ParseUser user, ParseException e) {
                                        if (user != null) {

                                            String packString = user.getString("packs");
                                            int coins = user.getInt("coins");

                                            Log.d(TAG, "Parse user login complete | Coins: " + coins + " | " + packString);

                                            // The local coin count is replaced by the cloud value
                                            // rather than added to it.
                                            player.setCoins(coins);
                                            db.updatePlayer(player);

                                            // A user with no "packs" field keeps its local packs
                                            // unchanged.
                                            if (packString != null) {
                                                db.updatePlayerPacksFromString(player.getId(), packString);
                                            }

                                        } else {

                                            Log.d(TAG, "Parse user login failure.");

                                        }

                                    }
                                });

                            }

                        }
                    }
                });
            } else {

                //No user & no adid

                Log.d(TAG, "No ADID - Cannot login");

            }

        } else {

            // Check if the user is currently logged
            if (ParseFacebookUtils.isLinked(currentUser)) {

                // Refresh Packs from Cloud (to avoid sync issues)
                refreshMyPacks();

                //Check for Ads Day Change & Update


                int adsDay = currentUser.getInt("adsDay");

                Log.d(TAG, "Current User Ads Day: " + adsDay + " | App Ads Day: " + App.adsDay);

                // The larger adsDay wins. For example, with cloud 3 and app 5, the cloud value
                // becomes 5. With cloud 7 and app 5, 7 is stored locally under "adsdayoverride".
                // Equal values change nothing.
                if (adsDay < App.adsDay) {

                    currentUser.put("adsDay", App.adsDay);
                    currentUser.saveInBackground();

                } else if (App.adsDay < adsDay) {

                    SharedPreferences.Editor editor = appPreferences.edit();
                    editor.putInt("adsdayoverride", adsDay);
                    editor.commit();

                }

            } else {

                Log.d(TAG, "Parse user logged in.");

                if (App.adId != null) {

                    Log.d(TAG, "ADID: " + App.adId);

                    // Refreshes the logged-in user from Parse. This path copies only the packs;
                    // the coins are logged but not applied, unlike the signup-login path.
                    currentUser.fetchInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser parseUser, com.parse.ParseException e) {
                            if (e == null) {
                                if (parseUser != null) {

                                    String packString = parseUser.getString("packs");
                                    int coins = parseUser.getInt("coins");

                                    Log.d(TAG, "Parse user login refresh | Coins: " + coins + " | " + packString);

                                    // Checks player because it is read inside an asynchronous
                                    // callback.
                                    if ((player != null) && (packString != null)) {
                                        db.updatePlayerPacksFromString(player.getId(), packString);
                                    }

                                }
                            } else {

                                Crashlytics.log(Log.DEBUG, TAG, "User Refresh Error.");

                            }
                        }
                    });
                }

            }

        }

        //Last ditch attempt to get the user details
        if (!gPlusId.equals("-")) {

            // Refresh Packs from Cloud (to avoid sync issues)
            refreshMyPacks();

        }

        // Builds one OneSignal tag per owned pack, such as "pack_42": true. Any exception,
        // including a JSON error, stops the tagging silently.
        try {
            JSONObject tags = new JSONObject();

            List<PlayerPack> packs = db.getAllPlayerPacks(player.getId(), true);
            for (int pc = 0; pc < packs.size(); pc++) {
                PlayerPack pack = packs.get(pc);
                int packid = pack.getPackId();

                tags.put("pack_" + String.valueOf(packid), true);

            }

            // All the tags are sent in one call after the loop.
            OneSignal.sendTags(tags);

        } catch (Exception err) {

        }

    }

    //Refresh User Pack Ownership
    private void refreshMyPacks() {

        // Incremental sync. Only Pack rows updated after the stored millisecond time are fetched,
        // and 0 fetches every row for the id.
        long packsLastUpdatePreference = appPreferences.getLong("packslastupdate", 0);

        String currentFacebookId = "";

        // A Facebook-linked Parse user is matched by the local player's Fid. Any other case falls
        // back to gPlusId, which can be "-".
        if ((currentUser != null) && (ParseFacebookUtils.isLinked(currentUser))) {
            currentFacebookId = player.getFid();
        } else {
            currentFacebookId = gPlusId;
        }

        Crashlytics.log(Log.INFO, TAG, "refreshMyPacks | Find Packs for ID: " + currentFacebookId);

        ParseQuery<ParseObject> packQuery = ParseQuery.getQuery("Pack");
        packQuery.whereEqualTo("facebookId", currentFacebookId);
        // The comparison is strict, so a row whose updatedAt equals the stored time is not fetched
        // again.
        packQuery.whereGreaterThan("updatedAt", new Date(packsLastUpdatePreference));
        packQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> packList, com.parse.ParseException e) {

                if (e == null) {

                    Crashlytics.log(Log.INFO, TAG, "refreshMyPacks | Retrieved " + packList.size() + " packs");

                    // An empty result leaves both the stored time and the pack list unchanged.
                    if (packList.size() > 0) {

                        Date lastUpdated = db.updatePlayerPacks(player.getId(), packList);

                        Crashlytics.log(Log.INFO, TAG, "refreshMyPacks | Last Updated Date: " + lastUpdated);

                        //Update the last updated preference variable
                        SharedPreferences.Editor editor = appPreferences.edit();
                        // updatePlayerPacks returns a date that becomes the lower bound for the
                        // next query.
                        editor.putLong("packslastupdate", lastUpdated.getTime());
                        editor.commit();

                        // The pack list is rebuilt only after new rows arrive.
                        showMyPacks();

                    }

                } else {

                    Crashlytics.log(Log.INFO, TAG, "refreshMyPacks | Error: " + e.getMessage());

                }
            }
        });

    }

    /**
     * Fetches Store rows changed since "storelastupdate" in a background query. It merges them
     * through db.addParsePacks, saves the returned time, and then always hands over to
     * downloadParseStoreImages, which decides whether loadStore runs again. Query errors are only
     * logged.
     */
    public void downloadParseStore() {

        Crashlytics.log(Log.INFO, TAG, "downloadParseStore | Start");

        long storeLastUpdatePreference = appPreferences.getLong("storelastupdate", 0);

        Log.d(TAG, "downloadParseStore | Last Updated Date: " + storeLastUpdatePreference);

        // A stored time of 0, as on a first run or after onAttach finds a locale change, marks the
        // sync as a full reset.
        Boolean storeReset = false;
        if (storeLastUpdatePreference == 0) {
            storeReset = true;
        }

        final Boolean finalStoreReset = storeReset;

        ParseQuery<ParseObject> storeQuery = ParseQuery.getQuery("Store");
        storeQuery.whereGreaterThan("updatedAt", new Date(storeLastUpdatePreference));
        //Selection Fields
        String nameLangKey = appLanguage + "_name";
        String titleLangKey = appLanguage + "_title";
        String descLangKey = appLanguage + "_description";
        storeQuery.selectKeys(Arrays.asList("packId", "name", "title", "description", "purchaseType", "coins", "colNum", "rowNum", "regionPublishAvailable", "regionPublishDenied", "regionAvailable", "regionDenied", "languageAvailable", nameLangKey, titleLangKey, descLangKey, "gachievementid", "version"));
        // At most 1000 changed rows come back per query.
        storeQuery.setLimit(1000);
        //Execute
        storeQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> storePackList, com.parse.ParseException e) {

                if (e == null) {

                    Crashlytics.log(Log.INFO, TAG, "downloadParseStore | Retrieved " + storePackList.size() + " store packs");

                    // Stays at epoch 0 when no rows come back. It is only written to the
                    // preference inside the non-empty branch.
                    Date lastUpdated = new Date(0);
                    if (storePackList.size() > 0) {

                        // Existing store data is cleared only when replacement rows actually
                        // arrived, so a reset query that returns nothing keeps the old store.
                        if (finalStoreReset) {

                            //This is a first time run so lets remove all existing pack store data.
                            Log.d(TAG, "downloadParseStore | Reset store");
                            db.resetStorePacks();

                        }

                        // addParsePacks receives the country, language and version code along with
                        // the rows and returns the time that is saved below.
                        lastUpdated = db.addParsePacks(storePackList, appCountry, appLanguage, appVersionCode);

                        Crashlytics.log(Log.INFO, TAG, "downloadParseStore | Last Updated Date: " + lastUpdated);

                        //Update the last updated preference variable
                        SharedPreferences.Editor editor = appPreferences.edit();
                        editor.putLong("storelastupdate", lastUpdated.getTime());
                        editor.commit();

                        // Passes true because the pack data changed, so the store reloads even if
                        // no image changed.
                        downloadParseStoreImages(true);

                    } else {

                        // No store rows changed, so the store reloads only if images changed.
                        downloadParseStoreImages(false);

                    }

                } else {

                    Log.d(TAG, "downloadParseStore | Error: " + e.getMessage());

                }
            }
        });

    }

    /**
     * Fetches StoreImage rows changed since "storeimagelastupdate". It writes each image into the
     * private packimages directory, advances the stored time to the newest updatedAt, and reruns
     * loadStore when images arrived or the caller asked for a reload.
     */
    public void downloadParseStoreImages(final boolean reloadStore) {

        Crashlytics.log(Log.INFO, TAG, "downloadParseStoreImages | Start");

        // Has its own timestamp, separate from "storelastupdate", so images and pack data sync
        // independently.
        long storeLastUpdatePreference = appPreferences.getLong("storeimagelastupdate", 0);

        Log.d(TAG, "downloadParseStoreImages | Last Updated Date: " + storeLastUpdatePreference);

        ParseQuery<ParseObject> storeQuery = ParseQuery.getQuery("StoreImage");
        storeQuery.whereGreaterThan("updatedAt", new Date(storeLastUpdatePreference));
        storeQuery.setLimit(1000);
        storeQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> storePackList, com.parse.ParseException e) {

                if (e == null) {

                    Crashlytics.log(Log.INFO, TAG, "downloadParseStoreImages | Retrieved " + storePackList.size() + " store images");

                    Date lastUpdated = new Date(0);

                    for (ParseObject storePack : storePackList) {
                        int packId = storePack.getInt("packId");
                        byte[] packImageData = storePack.getBytes("packImageData");
                        // When getBytes gives null, the field is read as a Base64 string and
                        // decoded. A row with neither form writes no PNG.
                        if (packImageData == null) {
                            String packImageDataStr = storePack.getString("packImageData");
                            Crashlytics.log(Log.INFO, TAG, "downloadParseStoreImages | Got Image Base64 Data for ID: " + packId);
                            if (packImageDataStr != null) {
                                packImageData = Base64.decode(packImageDataStr, Base64.DEFAULT);
                            }
                        }
                        if (packImageData != null) {
                            Crashlytics.log(Log.INFO, TAG, "downloadParseStoreImages | Got Image for ID: " + packId  + " | Size: " + packImageData.length);
                            try {
                                File packsImageDir = mContext.getDir("packimages", Context.MODE_PRIVATE);
                                // Saved as packimages/<packId>.png, replacing any older copy.
                                // bitmapForPackID reads this file when the pack has no image of
                                // its own.
                                File packImageFile = new File(packsImageDir, packId + ".png");
                                FileOutputStream outStream = new FileOutputStream(packImageFile);
                                outStream.write(packImageData);
                                outStream.close();
                            } catch (IOException e2) {

                            }
                        }

                        // An animated image is saved beside the PNG as <packId>.gif, which
                        // bytesForPackID reads as its last fallback.
                        if (storePack.containsKey("packImageData_Animated")) {
                            Crashlytics.log(Log.INFO, TAG, "downloadParseStoreImages | Animated Image Found: " + packId);
                            byte[] packAnimatedImageData = storePack.getBytes("packImageData_Animated");
                            if (packAnimatedImageData != null) {
                                try {
                                    File packsImageDir = mContext.getDir("packimages", Context.MODE_PRIVATE);
                                    File packImageFile = new File(packsImageDir, packId + ".gif");
                                    FileOutputStream outStream = new FileOutputStream(packImageFile);
                                    outStream.write(packAnimatedImageData);
                                    outStream.close();
                                } catch (IOException e2) {

                                }
                            }
                        }

                        // Keeps the newest updatedAt. For rows updated at t1 < t3 < t2,
                        // lastUpdated ends at t3. A failed image write does not stop the loop or
                        // this update.
                        Date packLastUpdated = storePack.getUpdatedAt();
                        if (packLastUpdated.after(lastUpdated)) {
                            lastUpdated = packLastUpdated;
                        }

                    }

                    // Whenever rows arrived, the time is saved and the store reloads. With no
                    // rows, the reload depends on reloadStore.
                    if (storePackList.size() > 0) {

                        Crashlytics.log(Log.INFO, TAG, "downloadParseStoreImages | Last Updated Date: " + lastUpdated);

                        //Update the last updated preference variable
                        SharedPreferences.Editor editor = appPreferences.edit();
                        editor.putLong("storeimagelastupdate", lastUpdated.getTime());
                        editor.commit();

                        //lets reload the store screen - a little bit hackish but works for now.
                        new loadStore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Reached when no images changed. It reloads only when downloadParseStore
                        // saw changed pack data.
                        if (reloadStore) {
                            //lets reload the store screen - a little bit hackish but works for now.
                            new loadStore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                } else {

                    Log.d(TAG, "downloadParseStoreImages | Error: " + e.getMessage());

                }
            }
        });

    }

    /**
     * Groups the local packs into four store rows in the background and publishes them through
     * storePackList. onPostExecute then rebuilds the owned list and, when row one has packs, the
     * store rows. Several runs can overlap, and the last one to assign storePackList wins.
     */
    private class loadStore extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... s) {

            Crashlytics.log(Log.INFO, TAG, "loadStore | Start");

            // Always holds exactly four inner lists, one for each CategoryID from 1 to 4.
            // showStore relies on that when it calls get(0) to get(3).
            ArrayList<ArrayList> rows = new ArrayList<ArrayList>();

            // Emptied before the query. getMyPacks looks packs up in App.packData by String id, so
            // showMyPacks needs this run to have finished.
            App.packData = new HashMap<String, Pack>();

            List<Pack> packs = db.getAllPacks(appCountry, appLangID);

            Crashlytics.log(Log.INFO, TAG, "loadStore | Pack List Count: " + packs.size());

            // Packs whose CategoryID is outside 1 to 4 appear in no row.
            for (int storeRow = 1; storeRow <= 4; storeRow++) {

                ArrayList<Pack> rowList = new ArrayList<Pack>();

                for (Pack pack : packs) {

                    // When freePackControl is 2, every pack's purchaseType becomes 0, so each pack
                    // shows as free. It is set again on each pass of the row loop.
                    if (App.freePackControl == 2) {
                        //2 = All Packs Free
                        pack.setPurchaseType(0);
                    }

                    // Rows keep the order that getAllPacks returned, and showStore's highlight
                    // rule depends on that order.
                    if (pack.CategoryID == storeRow) {
                        rowList.add(pack);
                    }

                }

                rows.add(rowList);

            }

            // A single assignment to the volatile field, so readers see either the old complete
            // rows or the new ones, never a half-built list.
            storePackList = rows;

            Crashlytics.log(Log.INFO, TAG, "loadStore | Finish");

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {

            // The owned list is rebuilt on every run, even when the store rows stay unchanged.
            showMyPacks();

            // Only row one (CategoryID 1) is checked. If it is empty, showStore is skipped even
            // when rows two to four have packs.
            List<Pack> packs = storePackList.get(0);
            Crashlytics.log(Log.INFO, TAG, "loadStore-onPostExecute | Pack List Count: " + packs.size());
            if (packs.size() > 0) {
                showStore();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Rebuilds the four store rows from storePackList, leaving out packs the player owns and packs
     * with visible 0 or less. Each row gets a new adapter. The first call in this instance also
     * starts App's Firebase store setup.
     */
    public void showStore() {

        Crashlytics.log(Log.INFO, TAG, "showStore | Start");

        //Fill maps
        playerPackMap.clear();
        // Fills playerPackMap with the ids of owned packs so that the filters below can skip them.
        List<PlayerPack> playerPackList = db.getAllPlayerPacks(player.getId(), true);
        for (int i = 0; i < playerPackList.size(); i++) {
            PlayerPack playerPack = playerPackList.get(i);
            int packId = playerPack.getPackId();
            playerPackMap.put(packId, true);
        }

        //Create Data
        storePackList1 = new ArrayList<APack>();
        // If storePackList is still null or the row is missing, the exception is swallowed, and
        // the row gets an adapter over an empty list.
        try {

            ArrayList<Pack> rowList = storePackList.get(0);

            for (int i = 0; i < rowList.size(); i++) {

                Pack pack = rowList.get(i);

                Log.d(TAG, "showStore | Pack ID: " + pack.getId() + " | Pack Title: " + pack.getTitle() + " | Pack Visible: " + pack.getVisible());

                // Owned packs and packs with visible 0 or less are skipped, and this applies in
                // all four rows.
                if (!playerPackMap.containsKey(pack.getId())) {

                    if (pack.getVisible() > 0) {

                        // Highlight the first two packs of the top row
                        boolean freeHighlight = false;
                        // The highlight tests the index in the unfiltered row. For a row [A owned,
                        // B free, C free], only B at index 1 is highlighted; C at index 2 is not.
                        if ((pack.getPurchaseType() == 0) && (i <= 1)) {
                            freeHighlight = true;
                        }

                        boolean newHighlight = false;
                        if ((pack.getPurchaseType() == 1) && (i <= 1)) {
                            newHighlight = true;
                        }

                        storePackList1.add(new APack(pack.getId(), pack.getTitle(), pack.getPurchaseType(), pack.getCoins(), 0, 0, freeHighlight, newHighlight, true));

                    }

                }

            }


        } catch (Exception err) {

        }

        // A new adapter replaces the old one on each call, with no notify on the existing adapter.
        storeAdapter1 = new MyRecyclerViewAdapterFragment(mContext, storePackList1);
        storeRecyclerView1.setAdapter(storeAdapter1);

        storePackList2 = new ArrayList<APack>();
        try {

            ArrayList<Pack> rowList = storePackList.get(1);

            for (int i = 0; i < rowList.size(); i++) {

                Pack pack = rowList.get(i);

                if (!playerPackMap.containsKey(pack.getId())) {
                    if (pack.getVisible() > 0) {

                        storePackList2.add(new APack(pack.getId(), pack.getTitle(), pack.getPurchaseType(), pack.getCoins(), 0, 0, false, false, true));

                    }
                }

            }

        } catch (Exception err) {

        }

        storeAdapter2 = new MyRecyclerViewAdapterFragment(mContext, storePackList2);
        storeRecyclerView2.setAdapter(storeAdapter2);

        storePackList3 = new ArrayList<APack>();
        try {

            ArrayList<Pack> rowList = storePackList.get(2);

            for (int i = 0; i < rowList.size(); i++) {

                Pack pack = rowList.get(i);

                if (!playerPackMap.containsKey(pack.getId())) {
                    if (pack.getVisible() > 0) {

                        storePackList3.add(new APack(pack.getId(), pack.getTitle(), pack.getPurchaseType(), pack.getCoins(), 0, 0, false, false, true));

                    }
                }

            }

        } catch (Exception err) {

        }

        storeAdapter3 = new MyRecyclerViewAdapterFragment(mContext, storePackList3);
        storeRecyclerView3.setAdapter(storeAdapter3);

        storePackList4 = new ArrayList<APack>();
        try {

            ArrayList<Pack> rowList = storePackList.get(3);

            for (int i = 0; i < rowList.size(); i++) {

                Pack pack = rowList.get(i);

                if (!playerPackMap.containsKey(pack.getId())) {
                    if (pack.getVisible() > 0) {

                        storePackList4.add(new APack(pack.getId(), pack.getTitle(), pack.getPurchaseType(), pack.getCoins(), 0, 0, false, false, true));

                    }
                }

            }

        } catch (Exception err) {

        }

        storeAdapter4 = new MyRecyclerViewAdapterFragment(mContext, storePackList4);
        storeRecyclerView4.setAdapter(storeAdapter4);

        Crashlytics.log(Log.INFO, TAG, "showStore | Store Init: " + storeInitialised);

        // storeInitialised is per instance, so a new StoreFragment calls setupFirebaseStore again
        // on its first showStore.
        if (!storeInitialised) {


            storeInitialised = true;

            // Starts App's Firebase store setup only after the first store rows have been shown.
            App.getInstance().setupFirebaseStore();

        }

        Crashlytics.log(Log.INFO, TAG, "showStore | Finished");

    }

    /**
     * Replaces myPackList and its adapter in the same call, which keeps OnItemClickListener's
     * position lookups matching what the list shows.
     */
    public void showMyPacks() {

        Crashlytics.log(Log.INFO, TAG, "showMyPacks | Start");

        //Create Data
        myPackList = getMyPacks();

        // Built from the list that getMyPacks just returned.
        myAdapter = new MyRecyclerViewAdapterFragment(mContext, myPackList);

        recyclerView.setAdapter(myAdapter);

        Crashlytics.log(Log.INFO, TAG, "showMyPacks | Finish");

    }

    /**
     * Builds the packs-in-play items from the player's packs. Each pack needs both a QuizPack row
     * and an App.packData entry. It is listed as not downloaded when the QuizPack id is 0, and
     * dropped when it is not published.
     */
    private ArrayList<APack> getMyPacks() {

        final ArrayList<APack> myPacks = new ArrayList<>();

        //Fill
        List<PlayerPack> playerPackList = db.getAllPlayerPacks(player.getId(), false);
        // Walks the player's packs in the order getAllPlayerPacks returns them.
        for (int i = 0; i < playerPackList.size(); i++) {

            PlayerPack playerPack = playerPackList.get(i);

            int packId = playerPack.getPackId();

            //Does it exist & do we have it?
            QuizPack quizPack = db.getQuizPack(packId, appLanguage, appCountry);
            // App.packData is keyed by String, so the int id has to be converted first. A pack
            // missing from the map is skipped, even when it is owned.
            Pack pack = App.packData.get(String.valueOf(packId));
            // Both lookups must succeed before the pack is listed at all.
            if ((quizPack != null) && (pack != null)) {

                Log.d(TAG, "getMyPacks | Pack Not Null: " + packId + " | Published: " + pack.getPublishV2());

                // Level 3 with subLevel 2 gives (3 - 1) * 5 + 2 + 1 = 13. Level 1 with subLevel 0
                // gives 1.
                int currentScore = ((playerPack.getLevel() - 1) * 5) + playerPack.getSubLevel() + 1;

                // A QuizPack id of 0 marks a published pack that is owned but not yet downloaded.
                // Its item gets the false download flag, which leads a tap to the download prompt.
                if ((quizPack.getId() == 0) && (pack.getPublishV2() == 1)) {
                    myPacks.add(new APack(packId, pack.getTitle(), 0, 0, 1, currentScore, false, false, false));
                    Log.d(TAG, "getMyPacks | Pack Published but not downloaded: " + packId);
                } else if (pack.getPublishV2() == 1) {
                    myPacks.add(new APack(packId, pack.getTitle(), 0, 0, 1, currentScore, false, false, true));
                    Log.d(TAG, "getMyPacks | Pack Published & Downloaded: " + packId);
                } else {
                    Log.d(TAG, "getMyPacks | Pack NOT Published: " + packId);
                }

            }

        }

        return myPacks;
    }

    /**
     * Handles the packs-in-play list. A tap offers a download only when the pack is missing or
     * fails validation. A long press always offers a fresh download.
     */
    private class OnItemClickListener extends RecyclerItemClickListener.SimpleOnItemClickListener {
        @Override
        public void onItemClick(View childView, int position) {

            // myPackList must be the list behind the current adapter, or the position picks the
            // wrong pack.
            APack currentPackItem = myPackList.get(position);
            Log.d(TAG, "onItemClick | PackID: " + currentPackItem.packId);

            App.sp.playTap();

            final int packID = currentPackItem.packId;

            Crashlytics.log(Log.INFO, TAG, "showMyPacks-onClick | Pack Selected: " + packID);
            Crashlytics.log(Log.INFO, TAG, "showMyPacks-onClick | Pack ISDownloaded?: " + currentPackItem.getIsDownloaded());

            // The check short-circuits, so validatePack runs only for items marked as downloaded.
            // A pack that fails validation gets the same prompt.
            if ((!currentPackItem.getIsDownloaded()) || (!db.validatePack(packID, 0))) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setMessage(getString(R.string.packneedsdownloading))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Starts the download with its own progress dialog. Once the
                                // import finishes, the list refreshes through the
                                // pack-download-complete broadcast, if other code sends it.
                                downloadFirebasePack(packID);

                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }

        }
        /**
         * A long press asks to re-download even a pack that is already downloaded and valid.
         */
        @Override
        public void onItemLongPress(View childView, int position) {

            final APack currentPackItem = myPackList.get(position);
            Log.d(TAG, "onItemLongPress | PackID: " + currentPackItem.packId);

            final int packID = currentPackItem.packId;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage(getString(R.string.redownloadpack))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            downloadFirebasePack(packID);

                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }

    }

    /**
     * The four store listeners differ only in the list they read. Each one sends the chosen pack
     * id to selectStorePack.
     */
    private class OnStore1ItemClickListener extends RecyclerItemClickListener.SimpleOnItemClickListener {
        @Override
        public void onItemClick(View childView, int position) {

            // Fetches from storePackList1, which showStore replaces together with storeAdapter1.
            APack currentPackItem = storePackList1.get(position);
            Log.d(TAG, "onItemClick | Store PackID: " + currentPackItem.packId);

            selectStorePack(currentPackItem.packId);

        }
    }

    private class OnStore2ItemClickListener extends RecyclerItemClickListener.SimpleOnItemClickListener {
        @Override
        public void onItemClick(View childView, int position) {

            APack currentPackItem = storePackList2.get(position);
            Log.d(TAG, "onItemClick | Store 2 PackID: " + currentPackItem.packId);

            selectStorePack(currentPackItem.packId);

        }
    }

    private class OnStore3ItemClickListener extends RecyclerItemClickListener.SimpleOnItemClickListener {
        @Override
        public void onItemClick(View childView, int position) {

            APack currentPackItem = storePackList3.get(position);
            Log.d(TAG, "onItemClick | Store 3 PackID: " + currentPackItem.packId);

            selectStorePack(currentPackItem.packId);

        }
    }

    private class OnStore4ItemClickListener extends RecyclerItemClickListener.SimpleOnItemClickListener {
        @Override
        public void onItemClick(View childView, int position) {

            APack currentPackItem = storePackList4.get(position);
            Log.d(TAG, "onItemClick | Store 4 PackID: " + currentPackItem.packId);

            selectStorePack(currentPackItem.packId);

        }
    }

    /**
     * On the fb-login-complete broadcast, the owned list is rebuilt from the database.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log(Log.INFO, TAG, "mMessageReceiver | Social Login Complete Event Received");

            showMyPacks();

        }
    };

    /**
     * On reset-complete, the player is reloaded before the lists are rebuilt and the store is
     * reloaded, so both use the reset player row.
     */
    private BroadcastReceiver mResetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log(Log.INFO, TAG, "mResetReceiver | Game Reset Event Received");

            // The player is reloaded first, because showStore and getMyPacks query packs by player
            // id.
            player = db.getPlayer();

            showMyPacks();

            new loadStore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    /**
     * On iap-purchase-complete, the player is reloaded so the coin text shows the coin count saved
     * in the database.
     */
    private BroadcastReceiver mIAPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Fetched again rather than reusing the cached player, which does not yet hold the
            // purchased coins.
            player = db.getPlayer();
            coinText.setText(String.valueOf(player.getCoins()));

        }
    };

    /**
     * On pack-download-complete, the owned list is rebuilt so that newly imported packs show as
     * downloaded.
     */
    private BroadcastReceiver mDLReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            showMyPacks();

        }
    };

    /**
     * On store-refresh-complete, loadStore runs again on the thread pool.
     */
    private BroadcastReceiver mStoreRefreshTriggerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Trigger Refresh Packs
            new loadStore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    // Restores the no-ads purchase if it is found in the inventory
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // A failed query does nothing, and exceptions inside are reported to Crashlytics.
            if (!result.isFailure()) {

                Crashlytics.log(Log.INFO, TAG, "onQueryInventoryFinished | Inventory Loaded");

                try {

                    Boolean showAds = appPreferences.getBoolean("showads", true);

                    // Acts only while "showads" is still true. Once the restore sets it to false,
                    // later queries find the purchase but show no toast again.
                    if (inventory.hasPurchase(SKU_NOADS) && showAds) {

                        Crashlytics.log(Log.INFO, TAG, "onQueryInventoryFinished | NOADS found in inventory");

                        SharedPreferences.Editor editor = appPreferences.edit();
                        editor.putBoolean("showads", false);
                        editor.commit();

                        Toast.makeText(mContext, R.string.premiumdrestored, Toast.LENGTH_LONG).show();

                    }

                } catch (Exception err) {
                    Crashlytics.logException(err);
                }

            }

        }
    };

    /**
     * A connecting network also counts as online. With no active network, getActiveNetworkInfo
     * returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Shows an ad only when ads are on, total app time exceeds App.adsStartSeconds, and the
     * seconds since "lastadtime" exceed the minimum interval. It tries MediaBrix, then Ogury, then
     * the MoPub interstitial or video chosen by isVideo, and saves the time whenever an ad is
     * shown.
     */
    public void showAd(final Boolean isVideo) {

        Crashlytics.log(Log.INFO, TAG, "showAd | Advert Triggered");

        Boolean showAds = appPreferences.getBoolean("showads", true);
        long totalAppTime = appPreferences.getLong("totalapptime", 0);

        long lastAdTime = appPreferences.getLong("lastadtime", 0);
        // Seconds since the epoch, the same unit as "lastadtime". For lastadtime 1000 and now
        // 1100, lastAdInterval is 100, and with a minimum of 120 no ad is shown.
        final long unixTime = System.currentTimeMillis() / 1000L;
        long lastAdInterval = unixTime - lastAdTime;

        // All three tests are strict. An interval exactly equal to the minimum is not enough, and
        // a never-set "lastadtime" of 0 makes the interval the full epoch seconds.
        if ((showAds) && (totalAppTime > App.adsStartSeconds) && (lastAdInterval > App.adConfig.getMinAdIntervalSeconds())) {

            // The MediaBrix branch saves no "lastadtime", so the interval test below does not
            // count these ads.
            if ((App.mbRallyTopEnable == true) && (App.mediaBrixRallyReady == true)) {

                try {
                    MediabrixAPI.getInstance().show(mContext, "Android_Rally");
                } catch(Exception err) {

                }

            } else if (App.oguryEnable == true) {

                //Ogury Integration

                try {

                    // The handler runs later. The time is recorded when Ogury finds an ad, and if
                    // it finds none, the handler falls back to the MoPub interstitials.
                    Presage.getInstance().adToServe("interstitial", new IADHandler() {
                        @Override
                        public void onAdFound() {
                            Log.i("PRESAGE", "ad found");

                            //Set Trigger
                            SharedPreferences.Editor editor = appPreferences.edit();
                            // Uses unixTime captured when showAd started, not the moment the ad
                            // was found.
                            editor.putLong("lastadtime", unixTime);
                            editor.commit();

                        }

                        @Override
                        public void onAdNotFound() {
                            Log.i("PRESAGE", "ad not found");

                            // A plain interstitial is used only for non-video requests, and the
                            // video interstitial only for video ones. If the matching one is not
                            // ready, nothing is shown and no time is recorded.
                            if ((mInterstitial.isReady()) && (!isVideo)) {

                                // Show the ad.
                                mInterstitial.show();

                                //Set Trigger
                                SharedPreferences.Editor editor = appPreferences.edit();
                                editor.putLong("lastadtime", unixTime);
                                editor.commit();

                            } else if ((mVideoInterstitial.isReady()) && (isVideo)) {

                                // Show the ad.
                                mVideoInterstitial.show();

                                //Set Trigger
                                SharedPreferences.Editor editor = appPreferences.edit();
                                editor.putLong("lastadtime", unixTime);
                                editor.commit();

                            } else {

                                Log.d(TAG, "showAd | No interstitial was ready");

                            }

                        }

                        @Override
                        public void onAdError(int i) {

                            Log.i("PRESAGE", String.format("error with code %d", i));

                        }

                        @Override
                        public void onAdDisplayed() {

                            Log.i("PRESAGE", "ad displayed");

                        }

                        @Override
                        public void onAdClosed() {

                            Log.i("PRESAGE", "ad closed");

                        }
                    });

                } catch (Exception err) {

                }


            } else {

                Log.d(TAG, "showAd | Ogury Not Enabled");

                // Same choice as the Ogury fallback: the isVideo flag decides which MoPub ad may
                // be shown. Neither ad being ready only logs.
                if ((mInterstitial.isReady()) && (!isVideo)) {
                    // Show the ad.
                    mInterstitial.show();

                    //Common code to store last ad trigger
                    SharedPreferences.Editor editor = appPreferences.edit();
                    editor.putLong("lastadtime", unixTime);
                    editor.commit();

                } else if ((mVideoInterstitial.isReady()) && (isVideo)) {
                    mVideoInterstitial.show();

                    SharedPreferences.Editor editor = appPreferences.edit();
                    editor.putLong("lastadtime", unixTime);
                    editor.commit();

                } else {

                    Log.d(TAG, "showAd | No interstitial was ready");

                }

            }

            // Set whenever the ad gate passed, whether or not an ad was shown. It is not set when
            // ads are blocked.
            processClick = true;

        } else {

            Crashlytics.log(Log.INFO, TAG, "showAd | Adverts disabled - Premium version or Total Session Length Minimum not met [" + App.adsStartSeconds  + "/" + totalAppTime + "] or Ad Minimum Interval Seconds Not Exceeded [" + App.adConfig.getMinAdIntervalSeconds() +  "/" + lastAdInterval + "]");

        }

    }

    public void showNoAdsPopup() {

    }

    /**
     * Loads the AES key from the private file "pics.dat", or generates it and saves it there on
     * first use. It then builds the static encrypt and decrypt ciphers and publishes the key and
     * the decryption cipher through App. Because it is static and uses App.getContext(), it does
     * not depend on this fragment's context.
     */
    static void loadKey() {

        String filename = "pics.dat";
        // The path built here is the same file that openFileOutput and openFileInput reach by its
        // name alone.
        String keyPath = App.getContext().getFilesDir().getAbsolutePath() + "/" + filename;

        File keyFile = new File(keyPath);
        // The file's existence decides between generating and reading. Removing the file creates a
        // new key, after which files encrypted under the old key no longer decrypt.
        if (!keyFile.exists()) {

            Log.d(TAG, "loadKey | Key does not exist");

            //Key does not exist
            KeyGenerator kgen = null;
            try {
                kgen = KeyGenerator.getInstance("AES");
            } catch (Exception err) {

                Log.d(TAG, err.getMessage());

            }
            // Uses the provider's default AES key size.
            SecretKey skey = kgen.generateKey();

            Log.d(TAG, "loadKey | Key generated");

            key = skey;

            //Save key to storage
            try {

                FileOutputStream outputStream = App.getContext().openFileOutput(filename, Context.MODE_PRIVATE);

                // The SecretKey object is written with Java serialization, so the read branch must
                // cast the object it gets back to Key.
                ObjectOutputStream oout= new ObjectOutputStream(outputStream);
                oout.writeObject(skey);
                oout.close();
                outputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            Log.d(TAG, "loadKey | Key already exists");

            //Read the stored key
            try {

                // A read failure is only printed, which leaves key as it was before the call.
                FileInputStream inputStream = App.getContext().openFileInput(filename);

                ObjectInputStream oin = new ObjectInputStream(inputStream);
                try {
                    key = (Key) oin.readObject();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                oin.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Both ciphers use the same transformation, so data from encipher decrypts with decipher
        // and with the per-call cipher in bytesForPackID.
        try {
            encipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (Exception err) {

            Log.d(TAG, err.getMessage());

        }

        try {
            // Both ciphers are built with the same key, whichever branch produced it.
            encipher.init(Cipher.ENCRYPT_MODE, key);
            decipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Published after init, so the App fields always point at the ciphers this call built.
        App.key = key;
        App.decipher = decipher;

    }

    private Bitmap bitmapForPackID(int packId) {

        // Decoded first, so every miss or decode failure still returns the placeholder bitmap.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.store_pack_blankpic);

        File extPacksRootDir = mContext.getExternalFilesDir(null);
        File extPacksDir = new File(extPacksRootDir, "packs");
        File extPackDir = new File(extPacksDir, Integer.toString(packId));

        File packImgFile = new File(extPackDir, "pack@2x.png");
        Boolean isExternal = true;

        //Is Pack Internal or External
        if (!packImgFile.exists()) {
            // The internal path is chosen only when no external file exists, and isExternal then
            // switches to plain decoding.
            File intPacksDir = mContext.getDir("packs", Context.MODE_PRIVATE);
            File intPackDir = new File(intPacksDir, Integer.toString(packId));
            packImgFile = new File(intPackDir, "pack@2x.png");
            isExternal = false;
        }

        File storePacksImageDir = mContext.getDir("packimages", Context.MODE_PRIVATE);
        File storePackImageFile = new File(storePacksImageDir, packId + ".png");

        // Existence is checked again because the internal fallback may be missing too. In that
        // case the store image is tried.
        if (packImgFile.exists()) {

            if (isExternal) {
                try {
                    FileInputStream fis = new FileInputStream(packImgFile);
                    // Decrypts while streaming through the shared static decipher set up in
                    // loadKey. A failure leaves b as the placeholder.
                    CipherInputStream cis = new CipherInputStream(fis, decipher);
                    b = BitmapFactory.decodeStream(new BufferedInputStream(cis));
                    cis.close();
                    fis.close();
                } catch (Exception err) {
                    Log.d("PackItem-setPackID", "PackID: " + packId);
                }
            } else {
                if (packImgFile.exists()) {
                    b = BitmapFactory.decodeFile(packImgFile.getPath());
                }
            }

        } else {

            if (storePackImageFile.exists()) {
                b = BitmapFactory.decodeFile(storePackImageFile.getPath());
            }

        }

        return b;
    }

    /**
     * Same search order as bitmapForPackID, but for pack.gif and packimages/<id>.gif, and it
     * returns raw bytes. The result is null when no file exists or a read fails.
     */
    private byte[] bytesForPackID(int packId) {

        byte[] bytes = null;

        File extPacksRootDir = mContext.getExternalFilesDir(null);
        File extPacksDir = new File(extPacksRootDir, "packs");
        File extPackDir = new File(extPacksDir, Integer.toString(packId));

        File packImgFile = new File(extPackDir, "pack.gif");
        Boolean isExternal = true;

        //Is Pack Internal or External
        if (!packImgFile.exists()) {
            File intPacksDir = mContext.getDir("packs", Context.MODE_PRIVATE);
            File intPackDir = new File(intPacksDir, Integer.toString(packId));
            packImgFile = new File(intPackDir, "pack.gif");
            isExternal = false;
        }

        File storePacksImageDir = mContext.getDir("packimages", Context.MODE_PRIVATE);
        // This is the animated file that downloadParseStoreImages writes when a row has
        // packImageData_Animated.
        File storePackImageFile = new File(storePacksImageDir, packId + ".gif");

        if (packImgFile.exists()) {

            if (isExternal) {

                try {

                    // External pack images are stored encrypted
                    Crashlytics.log(Log.INFO, TAG, "Pack Image | Decrypt BM");

                    // A fresh cipher is built per call instead of using the shared decipher. It is
                    // initialised with the static key, which loadKey must already have loaded.
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    FileInputStream inputStream = new FileInputStream(packImgFile);
                    byte[] inputBytes = new byte[(int) packImgFile.length()];
                    inputStream.read(inputBytes);
                    inputStream.close();
                    // doFinal decrypts the whole file at once and strips the padding. A failure
                    // leaves bytes null.
                    bytes = cipher.doFinal(inputBytes);

                } catch (Exception err) {

                    Crashlytics.log(Log.INFO, "StoreActivity-setupGame", "Decrypt BM Error");

                }

            } else {
                if (packImgFile.exists()) {
                    try {
                        FileInputStream inputStream = new FileInputStream(packImgFile);
                        bytes = new byte[(int) packImgFile.length()];
                        inputStream.read(bytes);
                        inputStream.close();
                    } catch (Exception err) {
                        Crashlytics.log(Log.INFO, TAG, "Get Image bytes error");
                    }

                }

            }

        } else {

            // Read only when the pack has no pack.gif in either pack directory.
            if (storePackImageFile.exists()) {
                try {
                    FileInputStream inputStream = new FileInputStream(storePackImageFile);
                    bytes = new byte[(int) storePackImageFile.length()];
                    inputStream.read(bytes);
                    inputStream.close();
                } catch (Exception err) {
                    Crashlytics.log(Log.INFO, TAG, "Get Image bytes error");
                }

            }

        }

        return bytes;
    }

    /**
     * Shows a progress dialog, checks that internal free space exceeds 15 MiB, and downloads
     * packs/<id>.zip from Firebase Storage into a cache temp file. On success it imports the file,
     * to external storage if it fits or else to internal storage, then deletes the temp file.
     */
    private void downloadFirebasePack(final int packID) {

        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | PackID: " + packID);

        // Initialize and configure Progress Dialog
        pd = new ProgressDialog(mContext);
        pd.setTitle(getString(R.string.downloading));
        pd.setMessage(getString(R.string.pleasewait));
        pd.setCancelable(true);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        // A maximum of 100 matches the percentage that onProgress computes.
        pd.setMax(100);
        // Cancelling dismisses the dialog and cancels the running download, which then takes the
        // failure path.
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
            }

        });

        pd.show();

        // Free space must exceed 15 * 1024 * 1024 = 15,728,640 bytes. At or below that, the method
        // shows an error, dismisses the dialog and returns before downloading anything.
        File intPacksDir = mContext.getDir("packs", Context.MODE_PRIVATE);

        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Internal free space: " + intPacksDir.getFreeSpace());

        //Require more than 15Mb of free internal space
        if (intPacksDir.getFreeSpace() <= 15*1024*1024) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage("The pack could not be downloaded due to insufficient free space.  Please free up some space and try again.")
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // The progress dialog is already showing at this point, so this path has to dismiss
            // it.
            pd.dismiss();

            return;
        }

        // Create a reference with an initial file path and name
        String fileLocation = "packs/" + String.valueOf(packID) + ".zip";

        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Pack Location: " + fileLocation);

        // For packID 42, the object is packs/42.zip under App.firebaseStorageRef.
        StorageReference packFileRef = App.firebaseStorageRef.child(fileLocation);

        try {
            // The zip goes to the cache directory, and both the success and failure listeners
            // delete it.
            final File packFile = File.createTempFile("pack", "zip", mContext.getCacheDir());

            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Local file: " + packFile.getAbsolutePath());

            // Kept in the field so the dialog's cancel button can reach it.
            downloadTask = packFileRef.getFile(packFile);

            downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                    DatabaseHandler db = DatabaseHandler.getInstance(mContext);

                    Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Pack File Size: " + packFile.length());

                    Boolean storageFound = false;
                    Boolean importSuccessful = false;
                    // Only MEDIA_MOUNTED counts as writable. A read-only mount goes straight to
                    // internal storage.
                    if (isExternalStorageWritable()) {

                        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | External available + writable");
                        //Packs directory
                        File extDir = mContext.getExternalFilesDir(null);
                        File extPacksDir = new File(extDir, "packs");
                        extPacksDir.mkdir();

                        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | External free space: " + extPacksDir.getFreeSpace());

                        // Free space is compared with the zip's own size, and an equal amount is
                        // not enough.
                        if (extPacksDir.getFreeSpace() > packFile.length()) {
                            //Enough space, use this
                            importSuccessful = db.importPack(packFile, mContext, packID, player.Id, true, extPacksDir, true, true);
                            storageFound = true;
                            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | External");
                        }
                    }

                    //External storage check first, then internal
                    if (!storageFound) {
                        // Used only when external storage was not usable or too full. If neither
                        // location fits, storageFound stays false and an error is shown.
                        File intPacksDir2 = mContext.getDir("packs", Context.MODE_PRIVATE);

                        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Internal free space: " + intPacksDir2.getFreeSpace());

                        if (intPacksDir2.getFreeSpace() > packFile.length()) {
                            //Enough space, use this
                            importSuccessful = db.importPack(packFile, mContext, packID, player.Id, true, intPacksDir2, false, true);
                            storageFound = true;
                        }
                    }

                    try {

                        // The dialog is dismissed before the error dialog appears, and the temp
                        // file is deleted whatever the import result.
                        if (pd != null) {
                            pd.dismiss();
                        }

                    } catch (Exception err) {

                    }

                    // The import has already finished reading the zip, so the file can go.
                    packFile.delete();

                    // The space error and the import error are handled apart. An import error is
                    // only logged.
                    if (!storageFound) {
                        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Storage Error");

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                        alertDialogBuilder.setTitle(R.string.error);
                        alertDialogBuilder.setMessage(R.string.packspaceerror)
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else {

                        // Only a successful import leads to the validation run.
                        if (!importSuccessful) {
                            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Import Error");
                        } else {

                            Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | Pack Download & Import OK");

                            db.validatePack(packID, 0);

                        }

                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {

                    Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | onFailure");
                    // A cancel from the progress dialog also arrives here, so the temp file is
                    // removed and the dialog closed.
                    packFile.delete();

                    if (exception != null) {
                        Crashlytics.log(Log.INFO, TAG, "downloadFirebasePack | onFailure: " + exception.getMessage());
                    }

                    try {

                        if (pd != null) {
                            pd.dismiss();
                        }

                    } catch (Exception err) {

                    }

                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {

                    // For 3,000,000 of 12,000,000 bytes, progress is 25.0, and setProgress gets
                    // 25.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

                    if (pd != null) {

                        pd.setProgress((int)progress);

                    }

                }
            });


        } catch (IOException e) {

            // Reached when the temp file cannot be created. The dialog is closed, and nothing is
            // downloaded or shown.
            try {

                if (pd != null) {
                    pd.dismiss();
                }

            } catch (Exception err) {

            }

        }

    }

    /**
     * True only for MEDIA_MOUNTED. Every other state, including MEDIA_MOUNTED_READ_ONLY, returns
     * false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

}
