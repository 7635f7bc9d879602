/*
 * Checks two things: that loadInterstitial reports a load to its listener straight away and
 * exactly once, and that onInvalidate clears the stored listener.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;

public class PresageInterstitialTest {

    @Test
    public void loadReportsLoadedAtOnceAndInvalidateForgetsTheListener() throws Exception {
        final int[] loaded = {0};
        PresageInterstitial event = new PresageInterstitial();
        // The lambda counts its calls in a one-element array, because a lambda can only capture
        // effectively final locals. The context is null.
        event.loadInterstitial(null, () -> loaded[0]++, new HashMap<>(), new HashMap<>());
        assertEquals(1, loaded[0]);

        event.onInvalidate();
        // mListener is private, so the test reads it through reflection.
        Field listener = PresageInterstitial.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        assertNull(listener.get(event));
    }
}
