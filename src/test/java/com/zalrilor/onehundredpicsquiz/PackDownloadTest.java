/*
 * Robolectric tests of downloading a pack from the list of packs in play. The tests cover the
 * confirmation and progress dialogs, unpacking into the pack folder, external storage and
 * re-downloading by long press. They also cover the two space errors. The system property
 * storage.folder points at a fresh TemporaryFolder, and putPackZip writes packs/<id>.zip there for
 * the download to fetch. Each test follows the same order: build the store with
 * storeWithPackToDownload, tap a row, confirm with answerYes, then wait for the outcome.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest extends AppTestBase {
    /**
     * A new empty folder for each test, removed afterwards, so one test's zips never reach
     * another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** Puts packs/<id>.zip, holding the bundled pack's picture, in the storage folder. */
    void putPackZip(int packId) throws Exception {
        File zip = new File(storage.getRoot(), "packs/" + packId + ".zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("pack@2x.png"));
        // The bundled picture is read by a path relative to the module folder, so the tests must
        // run from there. A real PNG lets isPng check the unpacked copy, and the question file
        // proves that nested entries are extracted.
        out.write(Files.readAllBytes(new File("src/main/assets/packimages/" + packId + ".png").toPath()));
        out.putNextEntry(new ZipEntry("questions/1.txt"));
        out.write("question".getBytes());
        // Closing writes the zip's central directory; without it the archive cannot be read.
        out.close();
    }

    /** The store with pack 4 owned but not yet downloaded, first in the packs in play. */
    MainActivity storeWithPackToDownload(Class<? extends MainActivity> start) throws Exception {
        // The property is set before the app starts so the whole session uses this folder.
        System.setProperty("storage.folder", storage.getRoot().getPath());
        MainActivity activity = startApp(start).get();
        // Player 1 now owns pack 4 in the database but has no files for it.
        DatabaseHandler.getInstance(app).updatePlayerPacksFromString(1, "4");
        StoreScreenTest.reloadStore(activity);
        // Pack 4, not yet downloaded, is row 0 and pack 1 from the first launch is row 1; the
        // tests tap rows by these positions.
        assertEquals(Arrays.asList("4:Food:free", "1:Logos:free"), packs(activity, R.id.piplist));
        return activity;
    }

    void answerYes(String question) {
        latestDialog(question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the Yes click posts, such as showing the progress
        // dialog.
        PlayerSyncTest.shadowIdle();
    }

    @Test
    public void tapOnAPackNotDownloadedDownloadsAndImportsIt() throws Exception {
        putPackZip(4);
        MainActivity activity = storeWithPackToDownload(MainActivity.class);
        // The last argument picks a short tap (false) or a long press (true), as the long-press
        // test shows.
        touch(activity, R.id.piplist, 0, false);
        answerYes(app.getString(R.string.packneedsdownloading));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        // The progress dialog is captured right after the confirmation, and its closing marks the
        // end of the download.
        waitFor(() -> !progress.isShowing());
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        assertTrue(db.validatePack(4, 0));
        File packDir = new File(app.getDir("packs", Context.MODE_PRIVATE), "4");
        // On internal storage the unpacked picture stays a plain PNG.
        assertTrue(FirstLaunchTest.isPng(new File(packDir, "pack@2x.png")));
        assertTrue(new File(packDir, "questions/1.txt").exists());
    }

    @Test
    public void missingObjectTakesTheFailurePath() throws Exception {
        // No zip is put in the folder, so the download has nothing to fetch and pack 4 must stay
        // unavailable.
        MainActivity activity = storeWithPackToDownload(MainActivity.class);
        touch(activity, R.id.piplist, 0, false);
        answerYes(app.getString(R.string.packneedsdownloading));
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(DatabaseHandler.getInstance(app).getQuizPackAvailable(4));
    }

    @Test
    public void externalImportIsEncryptedAndStillShown() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        putPackZip(4);
        MainActivity activity = storeWithPackToDownload(MainActivity.class);
        touch(activity, R.id.piplist, 0, false);
        answerYes(app.getString(R.string.packneedsdownloading));
        // Here the test waits on validation directly instead of on a progress dialog.
        waitFor(() -> DatabaseHandler.getInstance(app).validatePack(4, 0));
        File picture = new File(app.getExternalFilesDir(null), "packs/4/pack@2x.png");
        assertFalse(FirstLaunchTest.isPng(picture));
        // Deleting the cached row image means the reloaded row cannot use it; a width of 128 shows
        // the row picture was still decoded from the external copy.
        assertTrue(new File(app.getDir("packimages", Context.MODE_PRIVATE), "4.png").delete());
        StoreScreenTest.reloadStore(activity);
        assertTrue(StoreScreenTest.adapter(activity, R.id.piplist).data.get(0).downloaded);
        assertEquals(128, StoreScreenTest.imageWidth(activity, R.id.piplist, 0));
    }

    @Test
    public void longPressDownloadsAValidPackAfresh() throws Exception {
        putPackZip(1);
        MainActivity activity = storeWithPackToDownload(MainActivity.class);
        File packDir = new File(app.getDir("packs", Context.MODE_PRIVATE), "1");
        // A leftover file marks the old contents of a pack that is already valid.
        assertTrue(new File(packDir, "stale.txt").createNewFile());
        touch(activity, R.id.piplist, 1, false);
        // A short tap on a downloaded, valid pack opens no dialog.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        touch(activity, R.id.piplist, 1, true);
        answerYes(app.getString(R.string.redownloadpack));
        waitFor(() -> new File(packDir, "questions/1.txt").exists());
        // The stale file is gone, so the pack folder is emptied before the new zip is unpacked.
        assertFalse(new File(packDir, "stale.txt").exists());
        assertTrue(DatabaseHandler.getInstance(app).validatePack(1, 0));
    }

    @Test
    public void fifteenMegabytesOrLessFreeShowsTheSpaceError() throws Exception {
        putPackZip(4);
        MainActivity activity = storeWithPackToDownload(FreeSpaceActivity.class);
        // The limit is set only after the store is up, so the start's own import is unaffected.
        // Exactly 15 MiB (15728640 bytes) free must still count as too little.
        FreeSpaceActivity.freeSpace = 15 * 1024 * 1024;
        touch(activity, R.id.piplist, 0, false);
        answerYes(app.getString(R.string.packneedsdownloading));
        latestDialog("The pack could not be downloaded due to insufficient free space.  Please free up some space and try again.");
    }

    @Test
    public void noStorageWithRoomForTheZipShowsThePackSpaceError() throws Exception {
        File zip = new File(storage.getRoot(), "packs/4.zip");
        zip.getParentFile().mkdirs();
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(zip, "rw")) {
            // setLength makes a 17 MiB zip without writing its bytes. With 16 MiB free, the 15 MiB
            // check passes but the zip does not fit, which gives packspaceerror rather than the
            // error in the test above.
            file.setLength(17 * 1024 * 1024);
        }
        MainActivity activity = storeWithPackToDownload(FreeSpaceActivity.class);
        FreeSpaceActivity.freeSpace = 16 * 1024 * 1024;
        touch(activity, R.id.piplist, 0, false);
        answerYes(app.getString(R.string.packneedsdownloading));
        // The wait skips past the progress dialog to the error dialog that replaces it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        latestDialog(app.getString(R.string.packspaceerror));
        assertFalse(DatabaseHandler.getInstance(app).getQuizPackAvailable(4));
    }
}
