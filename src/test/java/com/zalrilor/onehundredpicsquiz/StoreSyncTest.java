/*
 * Checks how the store syncs Store and StoreImage rows from the game server into the local
 * database and the packimages folder. Tests queue rows with server.put and start the app. Each
 * waits until storeimagelastupdate matches the newest image row, reloads the store, then checks
 * the lists, prefs, saved files or the requests the server recorded. The cases are localised
 * titles, picture bytes as a Bytes object and as plain base64, fetches limited to rows newer than
 * the last sync, a full reload after a language change, and rows kept out by region, language or
 * app version.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreSyncTest extends AppTestBase {
    /**
     * These bytes are written to a pack's png file and compared byte for byte after the round
     * trip.
     */
    static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    JSONObject row(int packId, int rowNum, String updatedAt) throws Exception {
        // Every generated pack costs 300 coins with purchase type 1. Column 9 places it after the
        // seeded packs of its row, and its title is Pack plus the id unless a localised title is
        // added.
        return new JSONObject().put("packId", packId).put("title", "Pack " + packId).put("description", "Pack|" + packId)
                .put("purchaseType", 1).put("coins", 300).put("rowNum", rowNum).put("colNum", 9).put("version", 1)
                .put("updatedAt", updatedAt);
    }

    JSONObject bytes(byte[] data) throws Exception {
        // This is the typed Bytes form, with base64 written without line breaks.
        return new JSONObject().put("__type", "Bytes").put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
    }

    long millis(String iso) {
        return java.time.Instant.parse(iso).toEpochMilli();
    }

    MainActivity startAndSync(String imageUpdatedAt) throws Exception {
        MainActivity activity = startApp().get();
        // imageUpdatedAt must match the updatedAt of the newest StoreImage row queued by the test,
        // or this condition never holds.
        waitFor(() -> prefs.getLong("storeimagelastupdate", 0) == millis(imageUpdatedAt));
        StoreScreenTest.reloadStore(activity);
        return activity;
    }

    List<String> storeRequests() {
        List<String> wheres = new ArrayList<>();
        // Iterating over a copy keeps requests recorded during the loop from disturbing the
        // iteration.
        for (String request : new ArrayList<>(server.requests)) {
            if (request.startsWith("GET /classes/Store ")) {
                // Only Store queries are kept; the trailing space excludes StoreImage. Inside the
                // query text the quotes are escaped with a backslash, so the group captures the
                // iso value up to the next backslash. A request with no iso value stays whole.
                wheres.add(request.replaceAll(".*\"iso\\\\\":\\\\\"([^\\\\]*).*", "$1"));
            }
        }
        return wheres;
    }

    @Test
    public void syncStoresNewRowsLocalisedAndTheirImages() throws Exception {
        server.put("Store", row(20, 2, "2025-01-01T00:00:00.000Z").put("en_title", "Flags of the world"));
        server.put("Store", row(21, 3, "2025-02-01T00:00:00.000Z"));
        server.put("StoreImage", new JSONObject().put("packId", 20).put("packImageData", bytes(PICTURE))
                .put("packImageData_Animated", bytes(new byte[] {'G', 'I', 'F'})).put("updatedAt", "2025-03-01T00:00:00.000Z"));
        MainActivity activity = startAndSync("2025-03-01T00:00:00.000Z");

        // storelastupdate follows the newest Store row, not the later StoreImage row.
        assertEquals(millis("2025-02-01T00:00:00.000Z"), prefs.getLong("storelastupdate", 0));
        // en_title replaces the title for language en, and pack 20 lands at the end of row 2 after
        // the seeded packs.
        assertEquals(Arrays.asList("4:Food:150", "5:Sport:free", "20:Flags of the world:300"), packs(activity, R.id.storelist2));
        assertEquals(Arrays.asList("6:Music:200", "21:Pack 21:300"), packs(activity, R.id.storelist3));
        File images = app.getDir("packimages", Context.MODE_PRIVATE);
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(images, "20.png").toPath()));
        // The still picture is saved as id.png and the animated one as id.gif in the private
        // packimages folder.
        assertArrayEquals(new byte[] {'G', 'I', 'F'}, Files.readAllBytes(new File(images, "20.gif").toPath()));
    }

    @Test
    public void laterSyncAsksOnlyForNewerRows() throws Exception {
        server.put("Store", row(20, 2, "2025-01-01T00:00:00.000Z"));
        server.put("StoreImage", new JSONObject().put("packId", 20).put("updatedAt", "2025-03-01T00:00:00.000Z"));
        MainActivity activity = startAndSync("2025-03-01T00:00:00.000Z");
        server.put("Store", row(22, 4, "2025-04-01T00:00:00.000Z"));

        activity.storeFragment.downloadParseStore();
        waitFor(() -> prefs.getLong("storelastupdate", 0) == millis("2025-04-01T00:00:00.000Z"));
        // The second query's lower bound is the updatedAt of pack 20, the newest Store row stored
        // by the first sync, so older rows are not asked for again.
        assertEquals(Arrays.asList("2024-01-08T10:00:00.000Z", "2025-01-01T00:00:00.000Z"), storeRequests());
        // Row 4 now holds seeded packs 7 and 8 plus the new pack 22.
        assertEquals(3, DatabaseHandler.getInstance(app).getAllPacks("us", "en-us").stream().filter(p -> p.CategoryID == 4).count());
    }

    @Test
    public void languageChangeWipesTheStoreAndReloadsAll() throws Exception {
        startApp();
        server.put("Store", row(20, 1, "2023-01-01T00:00:00.000Z"));
        server.put("StoreImage", new JSONObject().put("packId", 20).put("updatedAt", "2025-03-01T00:00:00.000Z"));
        // The app already ran once in English, so this changes the language between two syncs.
        prefs.edit().putString("appLangID", "fr-fr").commit();

        MainActivity activity = startAndSync("2025-03-01T00:00:00.000Z");
        // After the change the newest Store query starts from the Unix epoch, so pack 20 is
        // fetched even though its updatedAt is older than the earlier sync.
        assertEquals("1970-01-01T00:00:00.000Z", storeRequests().get(storeRequests().size() - 1));
        assertEquals(Arrays.asList("20:Pack 20:300"), packs(activity, R.id.storelist1));
        // Seeded pack 2 is gone from the database, not just hidden, and row 1 holds only pack 20.
        assertNull(DatabaseHandler.getInstance(app).getPack(2));
    }

    @Test
    public void base64ImageIsDecoded() throws Exception {
        server.put("StoreImage", new JSONObject().put("packId", 5)
                .put("packImageData", Base64.encodeToString(PICTURE, Base64.DEFAULT)).put("updatedAt", "2025-03-01T00:00:00.000Z"));
        startAndSync("2025-03-01T00:00:00.000Z");
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(app.getDir("packimages", Context.MODE_PRIVATE), "5.png").toPath()));
    }

    @Test
    public void rowsHiddenForRegionLanguageOrNewerAppStayOut() throws Exception {
        server.put("Store", row(30, 4, "2025-01-01T00:00:00.000Z").put("regionAvailable", new JSONArray().put("FR")));
        server.put("Store", row(31, 4, "2025-01-01T00:00:00.000Z").put("regionDenied", new JSONArray().put("us")));
        server.put("Store", row(32, 4, "2025-01-01T00:00:00.000Z").put("languageAvailable", new JSONArray().put("de")));
        server.put("Store", row(33, 4, "2025-01-01T00:00:00.000Z").put("version", 2));
        server.put("Store", row(34, 4, "2025-01-01T00:00:00.000Z").put("regionAvailable", new JSONArray().put("us"))
                .put("languageAvailable", new JSONArray().put("en")));
        server.put("StoreImage", new JSONObject().put("packId", 34).put("updatedAt", "2025-03-01T00:00:00.000Z"));
        MainActivity activity = startAndSync("2025-03-01T00:00:00.000Z");
        assertEquals(Arrays.asList("7:Places:free", "8:Cars:250", "34:Pack 34:300"), packs(activity, R.id.storelist4));
        // Packs 31 and 33 are both stored yet kept out of the list. Only the region-denied pack 31
        // has publishV2 set to 1, so the version check hides pack 33 without that flag.
        assertFalse(DatabaseHandler.getInstance(app).getPack(33).getPublishV2() == 1);
        assertTrue(DatabaseHandler.getInstance(app).getPack(31).getPublishV2() == 1);
    }
}
