/*
 * Robolectric tests of the product popup, a ProductFragment tagged "product" in the store
 * fragment's child manager that opens when a store row is tapped. They check its text, price and
 * footer, and getting free and paid packs with coins charged once. They also cover price override,
 * promotion codes, cancelling and retrying a download, closing, and recreating the activity. Where
 * success can be awaited, tests use waitFor. Where they must show that nothing happened, they
 * sleep briefly and then drain the main looper before asserting.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mediabrix.android.api.MediabrixAPI;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProductPopupTest extends AppTestBase {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** Taps a store row's pack and returns the popup's view. */
    View openProduct(MainActivity activity, int listId, int position) throws Exception {
        touch(activity, listId, position, false);
        // The popup is found through the store fragment's child fragment manager under the tag
        // "product".
        ProductFragment product = (ProductFragment) activity.storeFragment.getChildFragmentManager().findFragmentByTag("product");
        assertTrue(product.getView().isShown());
        return product.getView();
    }

    static String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    void setCoins(int coins) {
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        Player player = db.getPlayer();
        player.setCoins(coins);
        db.updatePlayer(player);
    }

    @Test
    public void tappingAFreeStorePackShowsItAndPlayGetsIt() throws Exception {
        MainActivity activity = startApp().get();
        // Row 1 of the first store list is Animals, a free pack.
        final View popup = openProduct(activity, R.id.storelist1, 1);
        assertEquals("Animals", text(popup, R.id.packname));
        assertEquals("Creatures great and small", text(popup, R.id.packdescription1));
        assertEquals("From pets to wild ones", text(popup, R.id.packdescription2));
        assertEquals("FREE", text(popup, R.id.cointext));
        // The footer is hidden for a free pack; overridePriceIsShownAndCharged shows it for a paid
        // one.
        assertEquals(View.GONE, popup.findViewById(R.id.packfooter).getVisibility());
        // The preview picture loads in the background, so the test waits for its drawable.
        waitFor(() -> ((ImageView) popup.findViewById(R.id.previewpicture)).getDrawable() != null);

        popup.findViewById(R.id.playbutton).performClick();
        waitFor(() -> DatabaseHandler.getInstance(app).validatePack(3, 0));
        assertTrue(DatabaseHandler.getInstance(app).getPlayerPack(1, 3) != null);
        waitFor(() -> packs(activity, R.id.piplist).contains("3:Animals:free"));
        // A free pack leaves the 50 starting coins unchanged.
        assertEquals(50, DatabaseHandler.getInstance(app).getPlayer().getCoins());
    }

    @Test
    public void readyMediaBrixAdComesWithTheFreePack() throws Exception {
        // Both flags are set before the start, so the ad counts as enabled and ready.
        App.mbRallyTopEnable = App.mediaBrixRallyReady = true;
        MainActivity activity = startApp().get();
        // Tapping the preview picture on row 1 of the second list shows the Android_Rally zone and
        // still gets pack 5.
        openProduct(activity, R.id.storelist2, 1).findViewById(R.id.previewpicture).performClick();
        assertEquals("Android_Rally", MediabrixAPI.getInstance().lastZoneShown);
        waitFor(() -> DatabaseHandler.getInstance(app).validatePack(5, 0));
    }

    @Test
    public void paidPackWithTooFewCoinsDownloadsNothing() throws Exception {
        MainActivity activity = startApp().get();
        View popup = openProduct(activity, R.id.storelist1, 0);
        // The pack costs 100 coins, but the player has only the starting 50.
        assertEquals("100", text(popup, R.id.cointext));
        popup.findViewById(R.id.playbutton).performClick();
        // There is no event to wait for, so a short sleep plus a looper drain gives any wrongly
        // started work a chance to show itself.
        Thread.sleep(300);
        PlayerSyncTest.shadowIdle();
        assertNull(DatabaseHandler.getInstance(app).getPlayerPack(1, 2));
        assertFalse(DatabaseHandler.getInstance(app).getQuizPackAvailable(2));
    }

    @Test
    public void cancelStopsTheDownloadAndPlayThenTriesAgain() throws Exception {
        // A pack large enough to be still on its way when Cancel is pressed
        File zip = new File(storage.getRoot(), "packs/3.zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.setLevel(Deflater.NO_COMPRESSION);
        out.putNextEntry(new ZipEntry("pack@2x.png"));
        // 48 MiB of zeros stored without compression keep the zip that large, so the download is
        // still running when Cancel is pressed.
        out.write(new byte[48 * 1024 * 1024]);
        out.close();
        System.setProperty("storage.folder", storage.getRoot().getPath());
        MainActivity activity = startApp().get();
        View popup = openProduct(activity, R.id.storelist1, 1);
        popup.findViewById(R.id.playbutton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        File cache = activity.getCacheDir();
        // Staged files whose names start with pack have to be removed from the cache after the
        // cancel.
        waitFor(() -> cache.list((dir, name) -> name.startsWith("pack")).length == 0);
        assertFalse(DatabaseHandler.getInstance(app).getQuizPackAvailable(3));
        assertNull(DatabaseHandler.getInstance(app).getPlayerPack(1, 3));

        // The same popup stays usable after the cancel, and Play now gets the pack.
        popup.findViewById(R.id.playbutton).performClick();
        waitFor(() -> DatabaseHandler.getInstance(app).validatePack(3, 0));
    }

    @Test
    public void paidPackCoinsAreTakenOnce() throws Exception {
        MainActivity activity = startApp().get();
        setCoins(250);
        openProduct(activity, R.id.storelist1, 0).findViewById(R.id.playbutton).performClick();
        // 250 coins minus the price of 100 leaves 150.
        waitFor(() -> DatabaseHandler.getInstance(app).getPlayer().getCoins() == 150);
        assertTrue(DatabaseHandler.getInstance(app).validatePack(2, 0));

        openProduct(activity, R.id.storelist1, 0).findViewById(R.id.playbutton).performClick();
        // Play on a pack already owned shows a dialog. After it closes, the coins must still be
        // 150.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Thread.sleep(300);
        PlayerSyncTest.shadowIdle();
        assertEquals(150, DatabaseHandler.getInstance(app).getPlayer().getCoins());
    }

    @Test
    public void overridePriceIsShownAndCharged() throws Exception {
        App.packCoinsOverride = 30;
        MainActivity activity = startApp().get();
        // The video setting is changed after the start, just before the popup opens, and the popup
        // then shows the footer.
        App.adConfig.paidPackVideo = 1;
        View popup = openProduct(activity, R.id.storelist4, 1);
        assertEquals("30", text(popup, R.id.cointext));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.packfooter).getVisibility());
        popup.findViewById(R.id.playbutton).performClick();
        // The override price of 30 replaces the pack's own price, so 50 coins drop to 20.
        waitFor(() -> DatabaseHandler.getInstance(app).getPlayer().getCoins() == 20);
    }

    /** A long press on Play, then the code typed in and OK. */
    void enterPromoCode(View popup, String code) {
        popup.findViewById(R.id.playbutton).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerSyncTest.shadowIdle();
    }

    @Test
    public void promotionCodeGetsAPaidPackFreeAndIsUsedUp() throws Exception {
        server.put("PromoCodes", new JSONObject().put("objectId", "TWICE").put("type", "pack").put("count", 2));
        // The counts of 2 and 1 let one test see both a decrement and a code used up.
        server.put("PromoCodes", new JSONObject().put("objectId", "ONCE").put("type", "pack").put("count", 1));
        MainActivity activity = startApp().get();

        enterPromoCode(openProduct(activity, R.id.storelist1, 0), "TWICE");
        waitFor(() -> DatabaseHandler.getInstance(app).validatePack(2, 0));
        // One use takes TWICE from 2 down to 1.
        waitFor(() -> server.get("PromoCodes", "TWICE").getInt("count") == 1);
        // The pack costs 100 coins, but the code gets it without changing the 50 coins.
        assertEquals(50, DatabaseHandler.getInstance(app).getPlayer().getCoins());

        enterPromoCode(openProduct(activity, R.id.storelist2, 0), "ONCE");
        waitFor(() -> DatabaseHandler.getInstance(app).validatePack(4, 0));
        // Using a code whose count is 1 removes the object from the server.
        waitFor(() -> server.get("PromoCodes", "ONCE") == null);
    }

    @Test
    public void unknownPromotionCodeOrOneOfAnotherTypeChangesNothing() throws Exception {
        server.put("PromoCodes", new JSONObject().put("objectId", "OTHER").put("type", "pack").put("count", 5));
        server.put("PromoCodes", new JSONObject().put("objectId", "COINS").put("type", "coins").put("count", 5));
        MainActivity activity = startApp().get();
        View popup = openProduct(activity, R.id.storelist1, 0);
        enterPromoCode(popup, "UNKNOWN");
        // An unknown code and a code of type coins must both leave the pack and every count alone.
        enterPromoCode(popup, "COINS");
        Thread.sleep(300);
        PlayerSyncTest.shadowIdle();
        assertFalse(DatabaseHandler.getInstance(app).getQuizPackAvailable(2));
        assertNull(DatabaseHandler.getInstance(app).getPlayerPack(1, 2));
        assertEquals(5, server.get("PromoCodes", "OTHER").getInt("count"));
        assertEquals(5, server.get("PromoCodes", "COINS").getInt("count"));
    }

    @Test
    public void closeClosesThePopupAndItsFragment() throws Exception {
        MainActivity activity = startApp().get();
        View popup = openProduct(activity, R.id.storelist1, 1);
        popup.findViewById(R.id.closebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShown());
        assertNull(activity.storeFragment.getChildFragmentManager().findFragmentByTag("product"));
    }

    @Test
    public void turningTheDeviceWithAPopupOpenKeepsTheStoreGoing() throws Exception {
        ActivityController<? extends MainActivity> controller = startApp();
        openProduct(controller.get(), R.id.storelist1, 1);
        // recreate destroys and rebuilds the activity, as a device rotation does, while the popup
        // is open.
        controller.recreate();
        waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.storelist1)).getAdapter() != null);
        // Row 0 of the rebuilt store can be opened again and shows Movies.
        assertEquals("Movies", text(openProduct(controller.get(), R.id.storelist1, 0), R.id.packname));
    }
}
