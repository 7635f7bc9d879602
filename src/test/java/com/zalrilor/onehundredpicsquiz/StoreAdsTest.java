/*
 * Checks when the store fragment shows an interstitial and from which source. Three gates are kept
 * in shared prefs: showads, totalapptime above App.adsStartSeconds, and lastadtime more than 90
 * seconds ago. Then the order of sources is checked: a MediaBrix rally first, then an available
 * Ogury ad, then the fragment's own ready interstitial of the asked kind. A test also checks that
 * the no-ads purchase is restored with a single toast. openGates and lastAdTime share the prefs
 * setup and read-back used by most tests.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mediabrix.android.api.MediabrixAPI;

import io.presage.Presage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StoreAdsTest extends AppTestBase {

    /** The store with every ad gate open: ads on, time played, no ad shown yet. */
    StoreFragment openGates() throws Exception {
        StoreFragment store = startApp().get().storeFragment;
        // A total of 100 played seconds passes the time gate, and a lastadtime of 0 puts the last
        // ad far more than 90 seconds back. showads is left at whatever the app holds.
        prefs.edit().putLong("totalapptime", 100).putLong("lastadtime", 0).commit();
        return store;
    }

    long lastAdTime() {
        return prefs.getLong("lastadtime", 0);
    }

    @Test
    public void storeBackInTheForegroundShowsAReadyInterstitial() throws Exception {
        ActivityController<? extends MainActivity> controller = startApp();
        // Advancing the main looper clock by 30 seconds makes the session long enough that pause
        // and stop add at least 30 to totalapptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.pause().stop();
        assertTrue(prefs.getLong("totalapptime", 0) >= 30);
        StoreFragment store = controller.get().storeFragment;
        // Only a ready interstitial is shown; noReadyAdRecordsNoAdTime covers the case where none
        // is ready.
        store.mInterstitial.setReady(true);

        controller.restart().resume();
        assertEquals(1, store.mInterstitial.shown);
        // lastadtime is stored in epoch seconds; the one-second slack covers a second boundary
        // between the show and the check.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - lastAdTime()) <= 1);
    }

    @Test
    public void storeRestoredWithTheActivityShowsItsInterstitial() throws Exception {
        // recreate gives a new activity with its restored store fragment, and that restored
        // instance must still show the ad on return.
        ActivityController<? extends MainActivity> controller = startApp().recreate();
        StoreFragment store = controller.get().storeFragment;
        store.mInterstitial.setReady(true);
        prefs.edit().putLong("totalapptime", 100).putLong("lastadtime", 0).commit();
        controller.pause().stop().restart().resume();
        assertEquals(1, store.mInterstitial.shown);
    }

    @Test
    public void eachGateAloneKeepsTheAdBack() throws Exception {
        StoreFragment store = openGates();
        store.mInterstitial.setReady(true);
        prefs.edit().putBoolean("showads", false).commit();
        // Each of the three calls shuts exactly one gate: showads off, then a play time equal to
        // adsStartSeconds, which is not enough, then an ad 90 seconds ago.
        store.showAd(false);
        prefs.edit().putBoolean("showads", true).putLong("totalapptime", App.adsStartSeconds).commit();
        store.showAd(false);
        prefs.edit().putLong("totalapptime", 100).putLong("lastadtime", System.currentTimeMillis() / 1000 - 90).commit();
        store.showAd(false);
        assertEquals(0, store.mInterstitial.shown);

        // At 91 seconds the gap exceeds 90, so the ad is shown; 90 seconds alone kept it back.
        prefs.edit().putLong("lastadtime", System.currentTimeMillis() / 1000 - 91).commit();
        store.showAd(false);
        assertEquals(1, store.mInterstitial.shown);
    }

    @Test
    public void mediaBrixRallyComesFirstAndRecordsNoAdTime() throws Exception {
        StoreFragment store = openGates();
        store.mInterstitial.setReady(true);
        // The chained assignment sets all three flags to true.
        App.mbRallyTopEnable = App.mediaBrixRallyReady = App.oguryEnable = true;
        store.showAd(false);
        assertEquals("Android_Rally", MediabrixAPI.getInstance().lastZoneShown);
        assertEquals(0, store.mInterstitial.shown);
        // The rally wins even over Ogury and a ready interstitial, and it leaves lastadtime at 0.
        assertEquals(0, lastAdTime());
    }

    @Test
    public void oguryAdIsShownElseAReadyMoPubOfTheAskedKind() throws Exception {
        StoreFragment store = openGates();
        App.oguryEnable = true;
        store.mInterstitial.setReady(true);
        store.mVideoInterstitial.setReady(true);
        Presage.getInstance().adAvailable = true;
        store.showAd(true);
        assertTrue(lastAdTime() > 0);
        // An available Ogury ad is shown instead of either interstitial, yet it still stamps
        // lastadtime.
        assertEquals(0, store.mVideoInterstitial.shown + store.mInterstitial.shown);

        prefs.edit().putLong("lastadtime", 0).commit();
        Presage.getInstance().adAvailable = false;
        // With Ogury unavailable, true picks the video interstitial over the plain one, even
        // though both are ready.
        store.showAd(true);
        assertEquals(1, store.mVideoInterstitial.shown);
        assertEquals(0, store.mInterstitial.shown);
        assertTrue(lastAdTime() > 0);
    }

    @Test
    public void noReadyAdRecordsNoAdTime() throws Exception {
        StoreFragment store = openGates();
        store.showAd(false);
        App.oguryEnable = true;
        store.showAd(true);
        // Neither call finds a ready ad, so no time is stamped and no rally zone is shown.
        assertEquals(0, lastAdTime());
        assertNull(MediabrixAPI.getInstance().lastZoneShown);
    }

    @Test
    public void noAdsPurchaseIsRestoredOnce() throws Exception {
        OpenIabHelper.inventory.addPurchase(StoreFragment.SKU_NOADS);
        startApp();
        // Restoring the purchase turns showads off once the billing helper is ready; the toast
        // confirms the restore.
        waitFor(() -> App.iapHelperReady && !prefs.getBoolean("showads", true));
        assertEquals(app.getString(R.string.premiumdrestored), ShadowToast.getTextOfLatestToast());

        startApp();
        waitFor(() -> App.iapHelperReady);
        // The second launch finds showads already off and adds no toast, so the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
