package com.mediabrix.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MediaBrix ad service. With no network here no ad loads, so the app never
 * sees one ready; a zone asked for is only recorded.
 */
public class MediabrixAPI {
    private static final MediabrixAPI instance = new MediabrixAPI();

    /** The zone last asked for, or null. */
    public String lastZoneShown;

    public static MediabrixAPI getInstance() {
        return instance;
    }

    public void show(Context context, String zone) {
        Log.i("MediabrixAPI", "show " + zone);
        lastZoneShown = zone;
    }
}
