/*
 * Checks what the store screen builds from the local pack database and how it reacts. The tests
 * cover which packs go to the packs-in-play list and to each of the four rows, and how items are
 * priced, highlighted, dimmed and pictured. They also cover how the coin count follows a purchase
 * broadcast across a rotation, and what an offline tap does. Lists are read by view id; the packs
 * helper gives entries as id:title and then coins or free. The helpers at the end read bound
 * items, build pack rows in the map shape addCachePacks takes, and reload the store through its
 * own broadcast.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreScreenTest extends AppTestBase {

    @Test
    public void storeShowsPacksInPlayAndFourRows() throws Exception {
        // Tutorial step 1 makes the store tutorial due; showing it moves the step to 2, as
        // asserted at the end.
        prefs.edit().putInt("tutorialstep", 1).commit();
        MainActivity activity = startApp().get();
        assertEquals(Arrays.asList("1:Logos:free"), packs(activity, R.id.piplist));
        APack inPlay = adapter(activity, R.id.piplist).data.get(0);
        assertEquals(1, inPlay.progress);
        assertTrue(inPlay.downloaded);
        assertEquals(Arrays.asList("2:Movies:100", "3:Animals:free"), packs(activity, R.id.storelist1));
        assertEquals(Arrays.asList("4:Food:150", "5:Sport:free"), packs(activity, R.id.storelist2));
        assertEquals(Arrays.asList("6:Music:200"), packs(activity, R.id.storelist3));
        assertEquals(Arrays.asList("7:Places:free", "8:Cars:250"), packs(activity, R.id.storelist4));
        // Bound as shown: a paid pack's coins, a free one's FREE
        RecyclerView row2 = activity.findViewById(R.id.storelist2);
        assertEquals("150", text(row2, 0, R.id.cointext));
        // findViewHolderForAdapterPosition gives a holder only for positions that are laid out, so
        // these reads rely on the start having finished layout.
        assertTrue(row2.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.freelayout).isShown());
        // The store tutorial shows once
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.storetutorialmessage),
                ((TextView) tutorial.findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, prefs.getInt("tutorialstep", 0));
    }

    @Test
    public void ownedAndHiddenPacksStayOutAndNotImportedOnesAreDimmed() throws Exception {
        MainActivity activity = startApp().get();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        // Player 1 now owns pack 4, which moves it from row 2 into the in-play list.
        db.updatePlayerPacksFromString(1, "4");
        // Each row is kept out for a different reason with region us and language en. Pack 9 is
        // available only in fr, pack 10 denies US in upper case and still stays out, and pack 11
        // is available only in de.
        db.addCachePacks(Arrays.asList(pack(9, "Hidden", 0, 2, 3, "regionAvailable", "fr"),
                pack(10, "Denied", 0, 2, 4, "regionDenied", "US"),
                pack(11, "Wrong language", 0, 2, 5, "languageAvailable", "de"),
                pack(12, "Unpublished", 0, 2, 6, "regionPublishDenied", "us")), "us", "en");
        db.updatePlayerPacksFromString(1, "12");
        reloadStore(activity);
        assertEquals(Arrays.asList("5:Sport:free"), packs(activity, R.id.storelist2));
        // Pack 4 is owned but not imported; pack 12 is not published here
        assertEquals(Arrays.asList("4:Food:free", "1:Logos:free"), packs(activity, R.id.piplist));
        assertFalse(adapter(activity, R.id.piplist).data.get(0).downloaded);
        // Position 0 is pack 4, which is not downloaded, so its layout is drawn at 0.7 alpha.
        MyRecyclerViewAdapterFragment.MyViewHolder holder = (MyRecyclerViewAdapterFragment.MyViewHolder)
                ((RecyclerView) activity.findViewById(R.id.piplist)).findViewHolderForAdapterPosition(0);
        assertEquals(0.7f, holder.packItemLayout.getAlpha(), 0.01f);
        // Recycled for the imported pack, the item is shown in full again
        adapter(activity, R.id.piplist).onBindViewHolder(holder, 1);
        assertEquals(1f, holder.packItemLayout.getAlpha(), 0.01f);
    }

    @Test
    public void firstTwoPacksOfRowOneAreHighlighted() throws Exception {
        MainActivity activity = startApp().get();
        // Columns -1 and 0 put the two new row-one packs ahead of packs 2 and 3, giving four items
        // in this order: free 9, paid 10, then the two older packs.
        DatabaseHandler.getInstance(app).addCachePacks(Arrays.asList(pack(9, "Free first", 0, 1, -1, null, null),
                pack(10, "Paid second", 150, 1, 0, null, null)), "us", "en");
        reloadStore(activity);
        List<APack> row = adapter(activity, R.id.storelist1).data;
        assertEquals(4, row.size());
        assertTrue(row.get(0).highlightFree && !row.get(0).highlightNew);
        // The free first item gets only the free highlight, the paid second one only the new
        // highlight, and the third gets neither.
        assertTrue(row.get(1).highlightNew && !row.get(1).highlightFree);
        assertFalse(row.get(2).highlightFree || row.get(2).highlightNew);
        RecyclerView list = activity.findViewById(R.id.storelist1);
        assertEquals("FREE TODAY", text(list, 0, R.id.packhighlightcaption));
        assertEquals("NEW", text(list, 1, R.id.packhighlightcaption));
        // The wide item shows the central band of the 64 pixel blank picture, as tall as the item's shape keeps
        ImageView image = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.packimage);
        // For the 64 by 64 blank, the band runs from 15 to 48, so 33 pixels are kept with 15 cut
        // above and 16 below.
        assertTrue(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription()
                .contains("taken from Rect(0, 15 - 64, 48)"));
    }

    @Test
    public void coinCountFollowsAPurchaseAlsoAfterTheDeviceTurns() throws Exception {
        ActivityController<? extends MainActivity> controller = startApp();
        assertEquals("50", ((TextView) controller.get().findViewById(R.id.storecointext)).getText().toString());
        controller.recreate();
        // The rebuilt store fills its lists later, so the test polls until row 1 has an adapter.
        waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.storelist1)).getAdapter() != null);
        // The store that went with the turn no longer listens
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        // Exactly 5 registered receivers after the turn; a store that failed to unregister would
        // raise the count.
        assertEquals(5, ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).size());
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        Player player = db.getPlayer();
        player.setCoins(200);
        db.updatePlayer(player);
        // The coins are changed only in the database, so a 200 shown after this broadcast means
        // the store reread the player on that broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("iap-purchase-complete"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("200", ((TextView) controller.get().findViewById(R.id.storecointext)).getText().toString());
    }

    @Test
    public void freePackControlTwoMakesEveryPackFree() throws Exception {
        // With freePackControl at 2, even pack 8, normally 250 coins, is listed as free.
        App.freePackControl = 2;
        MainActivity activity = startApp().get();
        assertEquals(Arrays.asList("2:Movies:free", "3:Animals:free"), packs(activity, R.id.storelist1));
        assertEquals(Arrays.asList("7:Places:free", "8:Cars:free"), packs(activity, R.id.storelist4));
    }

    @Test
    public void externalPackPictureIsDecryptedForTheStore() throws Exception {
        // Mounting external storage lets the app read the pack picture from there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startApp().get();
        // The pack picture is 128 pixels wide and the blank placeholder 64; a failed decryption gives neither
        assertEquals(128, imageWidth(activity, R.id.piplist, 0));
        assertEquals(128, imageWidth(activity, R.id.storelist3, 0));
        // Deleting pack 6's picture from the private packimages folder makes the reloaded store
        // fall back to the 64-pixel placeholder. This shows the 128-pixel picture came from that
        // file.
        assertTrue(new java.io.File(app.getDir("packimages", Context.MODE_PRIVATE), "6.png").delete());
        reloadStore(activity);
        assertEquals(64, imageWidth(activity, R.id.storelist3, 0));
    }

    @Test
    public void offlineTapOnAStorePackSaysTheStoreIsUnavailable() throws Exception {
        MainActivity activity = startApp().get();
        // With no active network info the app sees itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        touch(activity, R.id.storelist2, 0, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.storetutorialstoreunavailable),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The tap must stop at the dialog; no product fragment is added under the tag product.
        assertNull(activity.storeFragment.getChildFragmentManager().findFragmentByTag("product"));
    }

    static MyRecyclerViewAdapterFragment adapter(MainActivity activity, int listId) {
        return (MyRecyclerViewAdapterFragment) ((RecyclerView) activity.findViewById(listId)).getAdapter();
    }

    static String text(RecyclerView list, int position, int viewId) {
        // This throws NullPointerException for a position that is not laid out, because the holder
        // is null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    static int imageWidth(MainActivity activity, int listId, int position) {
        ImageView image = ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.packimage);
        // The cast expects a bitmap picture; any other drawable throws ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    static Map<String, Object> pack(int id, String title, int coins, int row, int col, String listKey, String listValue) {
        Map<String, Object> pack = new HashMap<>();
        pack.put("packId", id);
        pack.put("title", title);
        pack.put("description", title);
        // purchaseType is 1 for any positive coin price and 0 otherwise, e.g. coins 150 gives 1
        // and coins 0 gives 0.
        pack.put("purchaseType", coins > 0 ? 1 : 0);
        pack.put("coins", coins);
        pack.put("rowNum", row);
        pack.put("colNum", col);
        // With no list key the row has no region or language list at all; otherwise the one value
        // goes into a modifiable ArrayList.
        if (listKey != null) {
            pack.put(listKey, new ArrayList<>(Arrays.asList(listValue)));
        }
        return pack;
    }

    /** The store's own refresh, as another screen triggers it. */
    static void reloadStore(final MainActivity activity) throws Exception {
        // The refresh installs a new adapter in row 1, so waiting for an instance other than the
        // one captured here tells when it is done.
        final Object before = ((RecyclerView) activity.findViewById(R.id.storelist1)).getAdapter();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("store-refresh-complete"));
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.storelist1)).getAdapter() != before);
        // The 100 ms of looper time lets the new adapters bind and lay out their items before the
        // tests read them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
