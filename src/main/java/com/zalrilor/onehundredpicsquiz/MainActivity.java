/*
 * Shows the splash in the activity's single container. When the splash reports that it has
 * finished, the splash is replaced by the store. The store is set up whenever it attaches, whether
 * it was added after the splash or restored with the activity: it gets its two ad interstitials,
 * then initGame runs, then downloadParseStore. onRestart asks the store for an ad. onResume and
 * onPause together add each visit's seconds in the foreground to a stored running total.
 */
package com.zalrilor.onehundredpicsquiz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mopub.mobileads.MoPubInterstitial;

/**
 * The start: the splash imports the bundled packs on the first launch, then the store shows.
 */
public class MainActivity extends FragmentActivity implements SplashFragment.OnSplashFinished {
    static final String INTERSTITIAL_AD_UNIT = "store-interstitial";
    static final String VIDEO_AD_UNIT = "store-video";

    StoreFragment storeFragment;
    private long sessionStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Adding the splash only when there is no saved state stops a recreated activity from
        // stacking a second splash on top of the restored fragments.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, SplashFragment.newInstance(), "splash").commit();
        }
    }

    @Override
    public void OnSplashFinished() {
        // The splash lives in the framework fragment manager and the store in the support one.
        // onAttachFragment below only receives support fragments, so only the store arrives there.
        getFragmentManager().beginTransaction()
                .remove(getFragmentManager().findFragmentByTag("splash")).commitAllowingStateLoss();
        // The import may end while the app is in the background: the store still shows on return
        getSupportFragmentManager().beginTransaction().add(R.id.container, StoreFragment.newInstance())
                .commitAllowingStateLoss();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof StoreFragment) {
            storeFragment = (StoreFragment) fragment;
            // Here, so that a store restored with the activity has its interstitials too
            storeFragment.mInterstitial = new MoPubInterstitial(this, INTERSTITIAL_AD_UNIT);
            storeFragment.mVideoInterstitial = new MoPubInterstitial(this, VIDEO_AD_UNIT);
            storeFragment.mInterstitial.load();
            storeFragment.mVideoInterstitial.load();
            storeFragment.initGame();
            // The interstitials are created and loaded before initGame and downloadParseStore run.
            storeFragment.downloadParseStore();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (storeFragment != null) {
            // Only restarts after the activity was stopped reach this point. A first launch does
            // not.
            storeFragment.showAd(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // elapsedRealtime is not affected by changes to the wall clock, so a session's length
        // stays correct.
        sessionStart = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long totalAppTime = appPreferences.getLong("totalapptime", 0);
        // For example, a 95,500 ms visit adds 95 seconds. The leftover milliseconds of each visit
        // are dropped.
        appPreferences.edit()
                .putLong("totalapptime", totalAppTime + (SystemClock.elapsedRealtime() - sessionStart) / 1000)
                .apply();
    }
}
