package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the OneSignal push service: it keeps the tags it is sent, as the service would
 * keep them for this device.
 */
public class OneSignal {
    private static JSONObject tags = new JSONObject();

    public static synchronized void sendTags(JSONObject newTags) {
        try {
            for (Iterator<String> keys = newTags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                tags.put(key, newTags.get(key));
            }
        } catch (JSONException err) {
            throw new IllegalArgumentException(err);
        }
    }

    /** The tags kept for this device. */
    public static synchronized JSONObject getTags() {
        try {
            return new JSONObject(tags.toString());
        } catch (JSONException err) {
            throw new IllegalStateException(err);
        }
    }
}
