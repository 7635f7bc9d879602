/*
 * Robolectric tests of syncing the local player with the Parse backend through the base class's
 * fake server. The install signs up with App.adId as its username, or logs in when that name is
 * taken. A user linked by a Facebook id takes Pack rows matching that id and the larger adsDay
 * value, and no sign-up happens without an advertising id. server.put seeds objects, server.get
 * reads them back and server.requests records the traffic. shadowIdle is also used by the other
 * test classes.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.onesignal.OneSignal;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerSyncTest extends AppTestBase {

    /**
     * Pack ids owned by player 1, in the order the database returns them.
     */
    List<Integer> ownedPacks() {
        List<Integer> ids = new ArrayList<>();
        for (PlayerPack pack : DatabaseHandler.getInstance(app).getAllPlayerPacks(1, true)) {
            ids.add(pack.getPackId());
        }
        return ids;
    }

    @Test
    public void newDeviceSignsUpWithItsAdvertisingId() throws Exception {
        startApp();
        waitFor(() -> ParseUser.getCurrentUser() != null);
        assertEquals(App.adId, ParseUser.getCurrentUser().getUsername());
        // The password is the install's own secret, not the advertising id that ad networks share
        String password = prefs.getString("userpassword", App.adId);
        assertNotEquals(App.adId, password);
        // The captured sign-up body has to carry the stored password as its first field.
        assertTrue(server.requests.toString().contains("POST /classes/_User {\"password\":\"" + password + "\""));
        // Owning pack 1 sets the push tag pack_1 to true.
        assertTrue(OneSignal.getTags().getBoolean("pack_1"));
    }

    @Test
    public void takenNameLogsInAndTakesTheCloudCoinsAndPacks() throws Exception {
        // This install signed up before and has lost its session
        prefs.edit().putString("userpassword", "s3cret").commit();
        // A user with this install's username and stored password already exists, so the start has
        // to log in, not sign up.
        server.put("_User", new JSONObject().put("username", App.adId).put("password", "s3cret")
                .put("coins", 500).put("packs", "3,5"));
        startApp();
        waitFor(() -> DatabaseHandler.getInstance(app).getPlayer().getCoins() == 500);
        // The cloud packs 3 and 5 are added to the local pack 1.
        assertEquals(List.of(1, 3, 5), ownedPacks());
        assertEquals(App.adId, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void facebookUserGetsItsPackRowsAndTheLargerAdsDayWins() throws Exception {
        startApp();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        Player player = db.getPlayer();
        player.fid = "fb1";
        db.updatePlayer(player);
        // The user's authData carries the Facebook id fb1, which matches the player's fid set
        // above.
        String userId = server.put("_User", new JSONObject().put("username", "ann").put("password", "pw").put("adsDay", 3)
                .put("authData", new JSONObject().put("facebook", new JSONObject().put("id", "fb1").put("access_token", "t"))));
        server.put("Pack", new JSONObject().put("facebookId", "fb1").put("packId", 6).put("updatedAt", "2025-05-01T00:00:00.000Z"));
        server.put("Pack", new JSONObject().put("facebookId", "fb1").put("packId", 7).put("updatedAt", "2025-06-01T00:00:00.000Z"));
        // A row for another Facebook id, which must not be taken.
        server.put("Pack", new JSONObject().put("facebookId", "fb2").put("packId", 8));
        ParseUser.logIn("ann", "pw");
        // The local value 0 is below the server's 3, so the server value must win.
        App.adsDay = 0;

        MainActivity activity = startApp().get();
        // packslastupdate takes the newest updatedAt among the taken rows, here that of pack 7.
        waitFor(() -> prefs.getLong("packslastupdate", 0) == java.time.Instant.parse("2025-06-01T00:00:00.000Z").toEpochMilli());
        shadowIdle();
        assertEquals(List.of(1, 6, 7), ownedPacks());
        assertEquals(3, packs(activity, R.id.piplist).size());
        // The larger value, 3 from the server, is stored as the local override.
        assertEquals(3, prefs.getInt("adsdayoverride", 0));

        // Now the local 5 is larger than the server's 3, so the next start must push it to the
        // user object.
        App.adsDay = 5;
        startApp();
        waitFor(() -> server.get("_User", userId).getInt("adsDay") == 5);
    }

    @Test
    public void noAdvertisingIdMeansNoSignUp() throws Exception {
        App.adId = null;
        startApp();
        // A request for StoreImage shows that startup traffic has gone out, so the absence of any
        // _User request below means something.
        waitFor(() -> server.requests.toString().contains("/classes/StoreImage"));
        assertNull(ParseUser.getCurrentUser());
        assertFalse(server.requests.toString().contains("/classes/_User"));
    }

    static void shadowIdle() {
        // Runs every task queued on the main looper so that posted UI work has happened before
        // assertions.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
