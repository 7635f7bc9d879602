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
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, SplashFragment.newInstance(), "splash").commit();
        }
    }

    @Override
    public void OnSplashFinished() {
        getFragmentManager().beginTransaction()
                .remove(getFragmentManager().findFragmentByTag("splash")).commit();
        StoreFragment store = StoreFragment.newInstance();
        store.mInterstitial = new MoPubInterstitial(this, INTERSTITIAL_AD_UNIT);
        store.mVideoInterstitial = new MoPubInterstitial(this, VIDEO_AD_UNIT);
        store.mInterstitial.load();
        store.mVideoInterstitial.load();
        getSupportFragmentManager().beginTransaction().add(R.id.container, store).commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof StoreFragment) {
            storeFragment = (StoreFragment) fragment;
            storeFragment.initGame();
            storeFragment.downloadParseStore();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (storeFragment != null) {
            storeFragment.showAd(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionStart = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long totalAppTime = appPreferences.getLong("totalapptime", 0);
        appPreferences.edit()
                .putLong("totalapptime", totalAppTime + (SystemClock.elapsedRealtime() - sessionStart) / 1000)
                .apply();
    }
}
