package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for Facebook's app-events logger (an ads and sign-in service): it logs nothing.
 */
public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
