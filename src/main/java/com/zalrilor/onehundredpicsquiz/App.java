/*
 * Sets up, once per process, the static state that the other classes read directly: the typefaces,
 * the sound player, the ad settings, the ad-day override from preferences, the game server
 * connection and the pack image key. getContext and getInstance return this object, so they are
 * null until onCreate has run. firebaseStorageRef stays null until setupFirebaseStore is called.
 */
package com.zalrilor.onehundredpicsquiz;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.parse.Parse;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The application: app-wide state that the screens share, the game server (Parse) and the
 * pack image key.
 */
public class App extends Application {

    /**
     * Assigned at the start of onCreate, before anything that might call getContext.
     */
    private static App instance;

    public static String PackageName;
    public static Typeface boldTF;
    public static Typeface regularTF;
    public static SoundPlayer sp;
    public static AdConfig adConfig;
    /**
     * Keyed by the pack id as text, so pack 12 is stored under "12". DatabaseHandler.getAllPacks
     * fills it, and a later load replaces any entry with the same id.
     */
    public static Map<String, Pack> packData = new HashMap<String, Pack>();
    public static StorageReference firebaseStorageRef;

    // The pack image key (pics.dat), loaded by StoreFragment.loadKey
    public static Key key;
    public static Cipher decipher;

    public static String adId;
    public static int adsDay;
    public static int storeTopMargin;
    public static boolean iapHelperReady = false;

    // Remote config values, with their defaults
    public static long adsStartSeconds = 0;
    /**
     * The test base puts freePackControl, packCoinsOverride and the six boolean flags back to
     * these values after each test.
     */
    public static int freePackControl = 0;
    public static int packCoinsOverride = -1;
    public static boolean mbTopEnable = false;
    public static boolean mbRallyTopEnable = false;
    public static boolean oguryEnable = false;
    public static boolean mediaBrixRescuePackReady = false;
    public static boolean mediaBrixRallyReady = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PackageName = getPackageName();
        boldTF = Typeface.DEFAULT_BOLD;
        regularTF = Typeface.DEFAULT;
        sp = new SoundPlayer(this);
        adConfig = new AdConfig();
        // When the "adsdayoverride" preference has never been written, adsDay is 0.
        adsDay = PreferenceManager.getDefaultSharedPreferences(this).getInt("adsdayoverride", 0);

        // The application id and the server address both come from string resources, and the test
        // base reads its server port out of that same parse_server string.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server))
                .build());

        // Before the splash imports any pack, so that writer and readers share one key
        StoreFragment.loadKey();

        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(this).getId();
        } catch (Exception err) {
            // On any failure the error is logged and adId keeps its previous value, which is null
            // on a fresh start.
            Crashlytics.logException(err);
        }
    }

    public static Context getContext() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Code that reads firebaseStorageRef before this has run sees null.
     */
    public void setupFirebaseStore() {
        firebaseStorageRef = FirebaseStorage.getInstance().getReference();
    }
}
