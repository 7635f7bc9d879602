/*
 * Base class for Robolectric tests. Before each test, it starts a GameServer on the port taken
 * from the app's parse_server setting. After each test, it waits for background work to finish,
 * stops the server, and resets the singletons, static fields and system property that a fresh
 * process would start without. The helpers drive the app: startApp launches it and waits for the
 * store, waitFor polls the main looper, touch sends finger events to a list, packs reads a list's
 * adapter, and latestDialog checks the dialog shown last.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.mediabrix.android.api.MediabrixAPI;
import com.onesignal.OneSignal;
import com.parse.ParseTestReset;

import gameserver.GameServer;
import io.presage.Presage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the game-server stand-in on the port the app's setting names; after each test it resets
 * what a new process resets.
 */
public abstract class AppTestBase {
    protected GameServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = GameServer.start(Integer.parseInt(app.getString(R.string.parse_server).replaceAll(".*:(\\d+)/.*", "$1")));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void resetProcess() throws Exception {
        // Work still going on in the background would land in the next test's shared state
        long settled = System.currentTimeMillis() + 100;
        // The condition cannot hold within the first 100 ms, even if the pool is already idle.
        // Work posted to the pool during those first 100 ms is therefore counted before the pool's
        // active count is trusted.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && System.currentTimeMillis() > settled);
        server.stop();
        // Clearing the singleton means the next test gets a new broadcast manager, so receivers
        // registered in this test cannot be called again.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field tags = OneSignal.class.getDeclaredField("tags");
        tags.setAccessible(true);
        tags.set(null, new JSONObject());
        ParseTestReset.reset();
        // Closing and dropping the helper makes the next test's getInstance open the database
        // afresh.
        if (DatabaseHandler.instance != null) {
            DatabaseHandler.instance.close();
            DatabaseHandler.instance = null;
        }
        // These values match the field defaults declared in App.
        App.freePackControl = 0;
        App.packCoinsOverride = -1;
        App.mbTopEnable = App.mbRallyTopEnable = App.oguryEnable = false;
        App.mediaBrixRescuePackReady = App.mediaBrixRallyReady = false;
        Presage.getInstance().adAvailable = false;
        MediabrixAPI.getInstance().lastZoneShown = null;
        OpenIabHelper.inventory = new Inventory();
        System.clearProperty("storage.folder");
        // Setting freeSpace back to -1 makes FreeSpaceActivity report the real free space again.
        FreeSpaceActivity.freeSpace = -1;
    }

    /** The start on a device whose internal storage has freeSpace bytes free (-1: as it has). */
    public static class FreeSpaceActivity extends MainActivity {
        /**
         * A test sets this before startApp(FreeSpaceActivity.class).
         */
        static long freeSpace = -1;

        @Override
        public File getDir(String name, int mode) {
            // Wraps the File that getDir returns, so only getFreeSpace is changed and every other
            // File method works as normal.
            return new File(super.getDir(name, mode).getPath()) {
                @Override
                public long getFreeSpace() {
                    return freeSpace < 0 ? super.getFreeSpace() : freeSpace;
                }
            };
        }
    }

    /** The dialog shown last, with its message. */
    protected static AlertDialog latestDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test when the message differs from the expected text.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs the main looper every 10 ms for up to 15 seconds, then throws AssertionError("timed
        // out").
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The packs a store list's adapter holds, as "id:title:price" ("free" or coins). */
    protected static List<String> packs(MainActivity activity, int listId) {
        List<String> packs = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        for (APack pack : ((MyRecyclerViewAdapterFragment) list.getAdapter()).data) {
            // For example, "12:Animals:free" for a free pack or "12:Animals:250" for a pack
            // costing 250 coins.
            packs.add(pack.packId + ":" + pack.packTitle + ":" + (pack.purchaseType == 0 ? "free" : pack.coins));
        }
        return packs;
    }

    /** Touches a list's item as a finger would: a tap, or a long press. */
    protected static void touch(MainActivity activity, int listId, int position, boolean longPress) {
        RecyclerView list = activity.findViewById(listId);
        // The item must already be laid out. If it is not, findViewHolderForAdapterPosition
        // returns null.
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        float x = (item.getLeft() + item.getRight()) / 2f, y = (item.getTop() + item.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the looper's clock by a second lets the GestureDetector's delayed
            // long-press fire before ACTION_UP arrives. Without that wait, the same touch is
            // reported as a tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work that the tap or long press posted, so the test can check its effects right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher activity and waits for the store's first row. */
    protected ActivityController<? extends MainActivity> startApp() throws Exception {
        return startApp(MainActivity.class);
    }

    protected ActivityController<? extends MainActivity> startApp(Class<? extends MainActivity> start) throws Exception {
        // setup() takes the activity through create, start, resume and the first layout.
        final ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(start).setup();
        // Waits until the store fragment has attached and its first list has an adapter. This is
        // the point where the splash work has finished.
        waitFor(() -> controller.get().storeFragment != null
                && ((RecyclerView) controller.get().findViewById(R.id.storelist1)).getAdapter() != null);
        return controller;
    }
}
