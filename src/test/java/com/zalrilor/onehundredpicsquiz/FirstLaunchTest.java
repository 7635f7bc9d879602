/*
 * Robolectric tests of the app's first start. They cover the import of the bundled store and
 * packs, the player row it creates, and the preferences it writes. They also check where the first
 * pack's files land, which depends on the external storage state. Each test starts an activity,
 * waits for background work with waitFor, and then asserts on the DatabaseHandler singleton, the
 * app-private folders and the shared prefs. FreeSpaceActivity and NoCacheActivity make the start
 * fail. isPng is shared with PackDownloadTest to tell whether a stored picture is kept as a plain
 * PNG.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest extends AppTestBase {

    @Test
    public void firstLaunchImportsBundledStoreAndPacksThenShowsStore() throws Exception {
        MainActivity activity = startApp().get();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        // The store holds eight packs for country us and language en-us, the same pair the import
        // writes to appCountry and appLangID below.
        assertEquals(8, db.getAllPacks("us", "en-us").size());
        Player player = db.getPlayer();
        assertEquals(1, player.getId());
        // A fresh player is row 1 and starts with 50 coins; later tests compare against these 50
        // coins.
        assertEquals(50, player.getCoins());
        assertTrue(db.validatePack(1, 0));
        // After the first start, player 1 owns exactly one pack: pack 1, the one validated just
        // above.
        assertEquals(1, db.getAllPlayerPacks(1, true).size());
        assertTrue(new File(app.getDir("packimages", Context.MODE_PRIVATE), "8.png").exists());
        // Unmounted external storage: the pack goes to internal storage, its picture as it is
        File picture = new File(app.getDir("packs", Context.MODE_PRIVATE), "1/pack@2x.png");
        assertTrue(isPng(picture));
        // The cleared flag is what laterStartsImportNothingAgain relies on to see no second
        // import.
        assertFalse(prefs.getBoolean("firstlaunch", true));
        // The expected time is parsed here with the JVM's default time zone, and
        // storeimagelastupdate must carry the same value.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-08 10:00:00").getTime(),
                prefs.getLong("storelastupdate", 0));
        assertEquals(prefs.getLong("storelastupdate", 0), prefs.getLong("storeimagelastupdate", 0));
        assertEquals("en-us", prefs.getString("appLangID", ""));
        assertEquals("us", prefs.getString("appCountry", ""));
        // Each row reads as id:name:price: Movies costs 100 coins and Animals is free.
        assertEquals(Arrays.asList("2:Movies:100", "3:Animals:free"), packs(activity, R.id.storelist1));
    }

    @Test
    public void laterStartsImportNothingAgain() throws Exception {
        startApp();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        Player player = db.getPlayer();
        // The player is changed after the first start so that a second import would show itself by
        // resetting coins or rewriting the image.
        player.setCoins(7);
        db.updatePlayer(player);
        File image = new File(app.getDir("packimages", Context.MODE_PRIVATE), "8.png");
        // A successful delete also proves the first start wrote the file.
        assertTrue(image.delete());

        startApp();
        assertEquals(7, db.getPlayer().getCoins());
        assertFalse(image.exists());
    }

    @Test
    public void importEndingInTheBackgroundShowsTheStoreOnReturn() throws Exception {
        // The splash's import waits behind this task until the app has gone to the background
        CountDownLatch inBackground = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so an AsyncTask started with execute() queues
        // behind this latch wait and cannot run while the app is in front; the 15 second timeout
        // bounds the wait.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                inBackground.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is paused, stopped and has its state saved before the latch opens, so the
        // import can only finish while nothing is on screen.
        controller.pause().stop().saveInstanceState(new Bundle());
        inBackground.countDown();
        waitFor(() -> !prefs.getBoolean("firstlaunch", true));
        // Bringing the activity back must build the store even though the import ended while it
        // was stopped.
        controller.restart().resume();
        // The fragment reference and the list adapter are both awaited, since the fragment can
        // exist before its list is filled.
        waitFor(() -> controller.get().storeFragment != null
                && ((RecyclerView) controller.get().findViewById(R.id.storelist1)).getAdapter() != null);
        assertEquals(Arrays.asList("2:Movies:100", "3:Animals:free"), packs(controller.get(), R.id.storelist1));
    }

    @Test
    public void mountedExternalStorageTakesThePackWithItsPictureEncrypted() throws Exception {
        // With external storage mounted, the first pack's files go to the external files folder
        // instead of app-private storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startApp();
        File picture = new File(app.getExternalFilesDir(null), "packs/1/pack@2x.png");
        assertTrue(picture.exists());
        // The file exists but does not start with the PNG signature, so the external copy is not
        // stored as a plain picture.
        assertFalse(isPng(picture));
        assertFalse(new File(app.getDir("packs", Context.MODE_PRIVATE), "1").exists());
        // Validation still passes, so it reads the external, non-plain copy.
        assertTrue(DatabaseHandler.getInstance(app).validatePack(1, 0));
    }

    @Test
    public void noRoomShowsTheErrorAndNoStore() throws Exception {
        // The static is set before the activity is built, so the start sees zero free bytes.
        FreeSpaceActivity.freeSpace = 0;
        MainActivity activity = Robolectric.buildActivity(FreeSpaceActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        latestDialog(app.getString(R.string.initspaceerror));
        // Running the main looper's pending tasks ensures any store-showing work has run before
        // its absence is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.storeFragment);
        assertFalse(DatabaseHandler.getInstance(app).getQuizPackAvailable(1));
        // The first-launch flag is cleared even though the import failed, so this error shows only
        // once.
        assertFalse(prefs.getBoolean("firstlaunch", true));
    }

    @Test
    public void packThatCannotBeStagedShowsTheErrorAndNoStore() throws Exception {
        MainActivity activity = Robolectric.buildActivity(NoCacheActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        latestDialog(app.getString(R.string.initspaceerror));
        assertNull(activity.storeFragment);
        assertFalse(DatabaseHandler.getInstance(app).getQuizPackAvailable(1));
    }

    /** The start on a device whose cache folder takes no file. */
    public static class NoCacheActivity extends MainActivity {
        @Override
        public File getCacheDir() {
            // The cache folder is redirected to a subfolder that is never created here, so a pack
            // cannot be staged in it.
            return new File(super.getCacheDir(), "missing");
        }
    }

    static boolean isPng(File file) throws Exception {
        // copyOf pads a file shorter than four bytes with zeros, so such a file yields false
        // instead of an exception.
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
        return Arrays.equals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }
}
