/*
 * A placeholder interstitial that reports itself loaded as soon as a load is requested, without
 * fetching any ad; showing does nothing, and invalidation drops the stored listener.
 */
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public class PresageInterstitial extends CustomEventInterstitial {


    private CustomEventInterstitialListener mListener;

    @Override
    protected void loadInterstitial(final Context context,
            final CustomEventInterstitialListener listener, final Map<String, Object> localExtras,
            final Map<String, String> serverExtras)
    {
        mListener = listener;
        mListener.onInterstitialLoaded();
    }

    @Override
    protected void showInterstitial() {

    }

    @Override
    protected void onInvalidate() {
        mListener = null;
    }
}
