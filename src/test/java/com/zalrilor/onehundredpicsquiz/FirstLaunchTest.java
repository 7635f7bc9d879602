package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest extends AppTestBase {

    @Test
    public void firstLaunchImportsBundledStoreAndPacksThenShowsStore() throws Exception {
        startApp();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        assertEquals(8, db.getAllPacks("us", "en-us").size());
        Player player = db.getPlayer();
        assertEquals(1, player.getId());
        assertEquals(50, player.getCoins());
        assertTrue(db.validatePack(1, 0));
        assertEquals(1, db.getAllPlayerPacks(1, true).size());
        assertTrue(new File(app.getDir("packimages", Context.MODE_PRIVATE), "8.png").exists());
        assertFalse(prefs.getBoolean("firstlaunch", true));
        assertTrue(prefs.getLong("storelastupdate", 0) > 0);
    }
}
