/*
 * Shows the splash layout and, once attached to a host activity, starts a background task that
 * copies bundled assets into app storage and the database. The task runs only while the
 * "firstlaunch" preference is true. In that case it imports the store listing, then the pack
 * images, then the quiz packs, in that order. importBundledPacks records failures in the shared
 * initError flag. onPostExecute reads that flag on the UI thread, clears the launch flag, and then
 * either calls the host's OnSplashFinished or shows a storage-space error dialog. The db,
 * appPreferences and mContext fields are all assigned in onAttach before the task starts, because
 * every import method depends on them.
 */
package com.zalrilor.onehundredpicsquiz;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends Fragment {
    DatabaseHandler db;
    String TAG = "SplashFragment";
    /**
     * Set to true on the background thread when a bundled pack cannot be staged or does not fit on
     * either storage. It is read only in onPostExecute, after doInBackground has returned.
     */
    Boolean initError = false;
    SharedPreferences appPreferences;

    private Context mContext;
    /**
     * The host activity, which onAttach requires to implement OnSplashFinished. It is called once
     * initialisation succeeds.
     */
    private OnSplashFinished mListener;

    public SplashFragment() {
    }

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Any host that does not implement the callback makes the attach fail with
        // ClassCastException, so a successful attach always leaves mListener set.
        if (context instanceof OnSplashFinished) {
            mListener = (OnSplashFinished) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnSplashFinished.");
        }

        // Set Default Preferences (If set already Android will skip)
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        appPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        db = DatabaseHandler.getInstance(context);

        // Starts a new import run on every attach. This works because db and appPreferences were
        // assigned just above, and doInBackground uses both.
        new initialiseGame().execute();
    }

    private class initialiseGame extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The imports run only while "firstlaunch" is true. onPostExecute always stores false
            // afterwards, so later runs skip the imports even if the first run set initError.
            if (appPreferences.getBoolean("firstlaunch", false)) {
                importBundledStore();
                importBundledPackImages();
                importBundledPacks();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Mark first launch as done
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putBoolean("firstlaunch", false);
            // commit writes synchronously on the UI thread, so the flag is persisted before the
            // listener or the dialog runs.
            editor.commit();

            if (!initError) {
                Log.d(TAG, "App Ready");

                // Execute OnSplashFinished interface
                mListener.OnSplashFinished();

            } else {
                // Not enough storage space for the bundled packs
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder
                    .setMessage(R.string.initspaceerror)
                    .setCancelable(true)
                    .setNegativeButton(mContext.getString(R.string.ok),new DialogInterface.OnClickListener() {
                        // The OK button does nothing beyond dismissing the dialog, so the listener
                        // is not called on the error path.
                        public void onClick(DialogInterface dialog,int id) {
                        }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Copies an asset stream into a new temp file in the cache directory and returns it, or
     * returns null on any IOException. The caller owns the file and must delete it.
     */
    private File createFileFromInputStream(InputStream inputStream) {

        File f = null;
        try{
            f = File.createTempFile("bundle", "zip", mContext.getCacheDir());
            OutputStream outputStream = new FileOutputStream(f);
            byte buffer[] = new byte[1024];
            int length = 0;

            // read returns -1 at end of stream. With a 1024-byte buffer it never returns 0, so the
            // loop ends exactly at end of data.
            while((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,length);
            }

            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR,"SplashActivity-createFileFromInputStream",e.getLocalizedMessage());
            f = null;
        }
        return f;
    }

    /**
     * Copies every file under the "packimages" assets folder into the private "packimages"
     * directory under the same name, replacing any existing file. An IOException stops the loop,
     * and the remaining images are silently skipped.
     */
    public void importBundledPackImages() {
        String[] assets;

        try {
            assets = mContext.getAssets().list("packimages");
            for(int y = 0; y < assets.length; y++) {
                String fileName = assets[y];

                // Get Asset to Temp file
                File src = createFileFromInputStream(mContext.getAssets().open("packimages/" + fileName));

                // Create Path to internal store for pack images
                File destFolder = mContext.getDir("packimages", Context.MODE_PRIVATE);

                // Put File into File Object
                File dst = new File(destFolder,fileName);

                // Copy File
                if (src != null) {
                    // copyFile logs its own errors, so a failed copy still falls through to
                    // deleting the temp file.
                    copyFile(src,dst);
                    src.delete();
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Turns the bundled store.json array into one map per pack and tracks the newest "updatedAt"
     * date. For example, if the items carry dates d1 before d2, lastUpdated ends as d2. If no date
     * parses, it stays at epoch 0, and both stored timestamps become 0.
     */
    public void importBundledStore() {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date lastUpdated = new Date(0);

        String json = null;
        try {
            InputStream is = mContext.getAssets().open("store/store.json");

            // available() is taken as the whole asset length and read in one call. If opening or
            // reading fails, json stays null, the parse below throws, and packs stays empty, yet
            // the empty list and the preferences are still written.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (Exception e) {

        }

        // Store Packs
        List<Map<String, Object>> packs = new ArrayList<Map<String, Object>>();

        try {
            JSONArray items = new JSONArray(json);

            // Get packs from JSON
            for (int i = 0; i < items.length(); i++) {
                JSONObject packObject = items.getJSONObject(i);

                // Store Pack
                Map <String,Object> pack= new HashMap<String,Object>();

                // Current Pack ID (throws if missing)
                packObject.getString("objectId");

                // Pair Object with values
                Iterator<String> iter = packObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();

                    // Skip objectId and updatedAt
                    if (!key.equals("objectId") && !key.equals("updatedAt")) {
                        try {
                            Object value = packObject.get(key);
                            pack.put(key,value);
                        } catch (JSONException e) {
                            Log.d(TAG, "Error: " + e.getMessage());
                        }
                    }
                }
                // The pack is added before "updatedAt" is read. So a pack without that key is
                // kept, but its missing key ends the loop for all later items.
                packs.add(pack);

                String strUpdated = packObject.getString("updatedAt");

                try {
                    // "updatedAt" holds an object whose "date" string must match inFormat. A
                    // malformed object or date is ignored only for this item.
                    JSONObject updateObject = new JSONObject(strUpdated);
                    String strDate = updateObject.getString("date");
                    try {
                        Date date = inFormat.parse(strDate);

                        if (date.after(lastUpdated)) {
                            lastUpdated = date;
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error: " + ex.getMessage());
        }

        String appLanguage = Locale.getDefault().getLanguage();
        // The country is lowercased here, so a default locale of language "en" and country "US"
        // stores appLangID "en-us" and appCountry "us".
        String appCountry = Locale.getDefault().getCountry().toLowerCase();

        // Add Packs to cache
        db.addCachePacks(packs,appCountry,appLanguage);

        // App - Country Cached
        Crashlytics.log(Log.INFO,TAG,"importBundledStore | Last Updated Date: " + lastUpdated);
        SharedPreferences.Editor editor = appPreferences.edit();
        // Both store timestamps get the same newest date, in milliseconds since the epoch.
        editor.putLong("storelastupdate", lastUpdated.getTime());
        editor.putLong("storeimagelastupdate", lastUpdated.getTime());
        editor.putString("appLangID", appLanguage + "-" + appCountry.toLowerCase());
        editor.putString("appCountry", appCountry);
        editor.commit();
    }

    /**
     * Copies src to dst through IOUtils and logs any IOException. Both streams are closed in
     * finally whether or not the copy succeeded, so dst may be left partly written.
     */
    public void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            IOUtils.copy(in, out);

        } catch (IOException e) {
            Log.e("copyFile", "IOException occurred.", e);
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }

    public void importBundledPacks() {
        /*
        Check User Exists
        If No User Create with 0 Resources
         */
        Player activePlayer = db.getPlayer();
        // A player whose id is 0 is treated as absent, and one is created with id 1, 50 coins, 3
        // pack slots and no tokens.
        if (activePlayer.getId() == 0) {
            Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","Create Player");
            activePlayer.setId(1);
            activePlayer.setScore(0);
            activePlayer.setCoins(50);
            activePlayer.setActive(1);
            activePlayer.setPackSlots(3);
            activePlayer.setPackTokens(0);
            db.addPlayer(activePlayer);
        }

        /*
        Import Bundled Packs
        Make Check for External Dir
        Import from asset stream
         */
        Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","Import Bundled Packs");
        String[] assets;

        try {
            assets = mContext.getAssets().list("packs");
            for(int y = 0; y < assets.length; y++) {
                String fileName = assets[y];
                // Asset names must begin with an integer ID before the first dot. For example,
                // "12.zip" gives packID "12" and packIDInt 12.
                String[] splitName = fileName.split("\\.");
                String packID = splitName[0];
                int packIDInt = Integer.parseInt(packID);

                // Packs the database already reports as available are skipped, which keeps a
                // repeated import from duplicating them.
                if (db.getQuizPackAvailable(packIDInt) == false) {
                    File packFile = createFileFromInputStream(mContext.getAssets().open("packs/" + fileName));
                    // A pack that could not be staged is not stored: the storage error shows
                    if (packFile == null) {
                        initError = true;
                        continue;
                    }
                    Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","Pack File Size: " + packFile.length());
                    Boolean fileStored = false;

                    // Check External Storage
                    if (isExternalStorageWritable()) {
                        Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","External available + writable");

                        File externalPacksFolder = mContext.getExternalFilesDir(null);

                        // Get Folder
                        File packsFolder = new File(externalPacksFolder, "packs");
                        packsFolder.mkdir();

                        // Get External Space
                        Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","External free space: " + packsFolder.getFreeSpace());
                        // Free space must strictly exceed the staged file's size. A 5 MB pack with
                        // exactly 5 MB free therefore falls through to internal storage.
                        if (packsFolder.getFreeSpace() > packFile.length()) {
                            // This call differs from the internal one below only in its folder and
                            // its seventh argument.
                            db.importPack(packFile, mContext, Integer.valueOf(packID), activePlayer.getId(), false, packsFolder, true, true);
                            fileStored = true;

                            Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","External");
                        }
                    }

                    // Check Internal Storage
                    if (fileStored == false) {
                        // Get Folder
                        File packsFolder = mContext.getDir("packs",Context.MODE_PRIVATE);

                        // Get Internal Storage Space
                        Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","Internal free space: " + packsFolder.getFreeSpace());
                        if (packsFolder.getFreeSpace() > packFile.length()) {
                            db.importPack(packFile, mContext, Integer.valueOf(packID), activePlayer.getId(), false, packsFolder, false, true);
                            fileStored = true;
                            Crashlytics.log(Log.INFO,"SplashActivity-importBundledPacks","Internal");
                        }
                    }

                    // The staged temp copy is removed whether or not either import ran.
                    packFile.delete();

                    // If still False Show Storage Error
                    if (fileStored == false) {
                        initError = true;
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Implemented by the host activity and called only after an initialisation run that ends
     * without initError.
     */
    public interface OnSplashFinished {
        public void OnSplashFinished();
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts. A read-only mount reports a different state and so
        // returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
