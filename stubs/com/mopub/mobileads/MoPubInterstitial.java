package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for MoPub's interstitial ad. No network here, so load() finds no ad; only a test's
 * own call to setReady makes one ready. show() counts the ads shown.
 */
public class MoPubInterstitial {
    private final String adUnitId;
    private boolean ready = false;
    public int shown = 0;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load() {
        Log.i("MoPubInterstitial", "load " + adUnitId + ": no ad");
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        shown++;
        return true;
    }
}
