package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for MoPub's banner view: an empty frame.
 */
public class MoPubView extends FrameLayout {

    public MoPubView(Context context) {
        super(context);
    }
}
