/*
 * A single SQLite helper that holds four tables: the player, the store packs, the packs the player
 * owns (playerpacks) and the packs unzipped on this device (quizpacks). Bundled JSON rows and
 * server rows both pass through addStorePack, which works out each pack's visible and publishv2
 * flags from its region and language lists and its version. The read methods turn rows into Pack,
 * Player and PlayerPack objects, and getAllPacks also refills App.packData. importPack copies the
 * store row's version into quizpacks, so that row must be stored before the import. If it is not,
 * version 0 is recorded and validatePack then fails for any minVersion above 0.
 */
package com.zalrilor.onehundredpicsquiz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * The game's database: the player, the store packs, the packs the player owns and the packs
 * imported on this device.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHandler";
    private static final String DATABASE_NAME = "picsquiz.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Kept package-visible so that the test base can close it and set it back to null between
     * tests.
     */
    static DatabaseHandler instance;

    public static synchronized DatabaseHandler getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps an activity passed in from being retained by
            // this process-wide object.
            instance = new DatabaseHandler(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so the four tables are created
        // exactly once.
        db.execSQL("CREATE TABLE player (id INTEGER PRIMARY KEY, fid TEXT, coins INTEGER, score INTEGER,"
                + " active INTEGER, packslots INTEGER, packtokens INTEGER)");
        db.execSQL("CREATE TABLE store (packid INTEGER PRIMARY KEY, title TEXT, description TEXT,"
                + " purchasetype INTEGER, coins INTEGER, colnum INTEGER, rownum INTEGER, visible INTEGER,"
                + " publishv2 INTEGER, gachievementid TEXT, version INTEGER)");
        // Each (player, pack) pair can appear once. A row inserted with only the two ids starts at
        // level 1, sublevel 0 and coinsspent 0.
        db.execSQL("CREATE TABLE playerpacks (playerid INTEGER, packid INTEGER, level INTEGER DEFAULT 1,"
                + " sublevel INTEGER DEFAULT 0, coinsspent INTEGER DEFAULT 0, PRIMARY KEY (playerid, packid))");
        // One row per imported pack, giving the folder on disk, whether that folder is on external
        // storage, and the store version at import time.
        db.execSQL("CREATE TABLE quizpacks (packid INTEGER PRIMARY KEY, folder TEXT, external INTEGER, version INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Store packs

    /** The bundled store.json rows; a bundled pack has no app version to wait for. */
    public void addCachePacks(List<Map<String, Object>> packs, String country, String language) {
        // Every row is written with CONFLICT_REPLACE, so a pack that is already stored gets its
        // whole row overwritten.
        SQLiteDatabase db = getWritableDatabase();
        for (Map<String, Object> pack : packs) {
            // Any int version is at most Integer.MAX_VALUE, so forThisApp is true for every
            // bundled row. Its visibility then depends only on the region and language lists.
            addStorePack(db, pack, country, language, Integer.MAX_VALUE);
        }
    }

    /** Stores the server's Store rows and returns the newest updatedAt among them. */
    public Date addParsePacks(List<ParseObject> packs, String country, String language, int appVersionCode) {
        SQLiteDatabase db = getWritableDatabase();
        // Starting from the epoch means the first non-null updatedAt always wins. An empty list
        // returns the epoch.
        Date lastUpdated = new Date(0);
        for (ParseObject object : packs) {
            Map<String, Object> pack = new HashMap<String, Object>();
            // Copying every key into a plain map lets server rows and bundled rows share
            // addStorePack.
            for (String key : object.keySet()) {
                pack.put(key, object.get(key));
            }
            addStorePack(db, pack, country, language, appVersionCode);
            lastUpdated = later(lastUpdated, object.getUpdatedAt());
        }
        return lastUpdated;
    }

    private void addStorePack(SQLiteDatabase db, Map<String, Object> pack, String country, String language, int appVersionCode) {
        // A missing version becomes "null" in number, which fails to parse and gives 0. A version
        // of 0 is available to any app version code of 0 or more.
        int version = number(pack.get("version"));
        // For example, a pack with version 42 seen by an app whose code is 40 gets forThisApp
        // false, so it is stored hidden and unpublished.
        boolean forThisApp = version <= appVersionCode;
        ContentValues values = new ContentValues();
        values.put("packid", number(pack.get("packId")));
        values.put("title", localised(pack, language, "title"));
        values.put("description", localised(pack, language, "description"));
        values.put("purchasetype", number(pack.get("purchaseType")));
        values.put("coins", number(pack.get("coins")));
        values.put("colnum", number(pack.get("colNum")));
        values.put("rownum", number(pack.get("rowNum")));
        // Visibility needs all of the following: the app version check, the region allow and deny
        // lists, and the language allow list. The language has no deny list because the null key
        // looks up nothing, which gives an empty list.
        values.put("visible", forThisApp && allowed(pack, "regionAvailable", "regionDenied", country)
                && allowed(pack, "languageAvailable", null, language) ? 1 : 0);
        // Publishing uses its own region lists and does not look at the language at all.
        values.put("publishv2", forThisApp && allowed(pack, "regionPublishAvailable", "regionPublishDenied", country) ? 1 : 0);
        values.put("gachievementid", text(pack.get("gachievementid")));
        values.put("version", version);
        db.insertWithOnConflict("store", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void resetStorePacks() {
        getWritableDatabase().delete("store", null, null);
    }

    /** Every store pack, by store row then column; App.packData gets each by its id. */
    public List<Pack> getAllPacks(String country, String langID) {
        List<Pack> packs = new ArrayList<Pack>();
        // Ordered by store row and then by column. Only rownum is carried over, as the pack's
        // CategoryID.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM store ORDER BY rownum, colnum", null);
        while (c.moveToNext()) {
            Pack pack = readPack(c);
            packs.add(pack);
            App.packData.put(String.valueOf(pack.id), pack);
        }
        c.close();
        return packs;
    }

    public Pack getPack(int packId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM store WHERE packid = ?", args(packId));
        // Returns null when no store row has this id.
        Pack pack = c.moveToFirst() ? readPack(c) : null;
        c.close();
        return pack;
    }

    private Pack readPack(Cursor c) {
        Pack pack = new Pack();
        pack.id = c.getInt(c.getColumnIndexOrThrow("packid"));
        pack.title = c.getString(c.getColumnIndexOrThrow("title"));
        pack.description = c.getString(c.getColumnIndexOrThrow("description"));
        pack.purchaseType = c.getInt(c.getColumnIndexOrThrow("purchasetype"));
        pack.coins = c.getInt(c.getColumnIndexOrThrow("coins"));
        pack.CategoryID = c.getInt(c.getColumnIndexOrThrow("rownum"));
        pack.visible = c.getInt(c.getColumnIndexOrThrow("visible"));
        pack.publishV2 = c.getInt(c.getColumnIndexOrThrow("publishv2"));
        return pack;
    }

    // Player

    public Player getPlayer() {
        // With no stored row, this returns a new Player whose Id is 0, which is how callers
        // recognise that no player exists yet. With several rows, the one with the lowest id is
        // used.
        Player player = new Player();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM player ORDER BY id LIMIT 1", null);
        if (c.moveToFirst()) {
            player.Id = c.getInt(c.getColumnIndexOrThrow("id"));
            player.fid = c.getString(c.getColumnIndexOrThrow("fid"));
            player.coins = c.getInt(c.getColumnIndexOrThrow("coins"));
            player.score = c.getInt(c.getColumnIndexOrThrow("score"));
            player.active = c.getInt(c.getColumnIndexOrThrow("active"));
            player.packSlots = c.getInt(c.getColumnIndexOrThrow("packslots"));
            player.packTokens = c.getInt(c.getColumnIndexOrThrow("packtokens"));
        }
        c.close();
        return player;
    }

    public void addPlayer(Player player) {
        // SQLiteDatabase.insert does not throw on a duplicate id. It returns -1, which is dropped
        // here, so the row already stored stays as it was.
        getWritableDatabase().insert("player", null, playerValues(player));
    }

    public void updatePlayer(Player player) {
        // If no row matches player.Id, nothing is written.
        getWritableDatabase().update("player", playerValues(player), "id = ?", args(player.Id));
    }

    private ContentValues playerValues(Player player) {
        ContentValues values = new ContentValues();
        values.put("id", player.Id);
        values.put("fid", player.fid);
        values.put("coins", player.coins);
        values.put("score", player.score);
        values.put("active", player.active);
        values.put("packslots", player.packSlots);
        values.put("packtokens", player.packTokens);
        return values;
    }

    // Packs the player owns

    public PlayerPack getPlayerPack(int playerId, int packId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM playerpacks WHERE playerid = ? AND packid = ?",
                args(playerId, packId));
        // Returns null when the player does not own the pack.
        PlayerPack pack = c.moveToFirst() ? readPlayerPack(c) : null;
        c.close();
        return pack;
    }

    /** The player's packs, by pack id, or with byPackId false the latest got first. */
    public List<PlayerPack> getAllPlayerPacks(int playerId, boolean byPackId) {
        List<PlayerPack> packs = new ArrayList<PlayerPack>();
        // rowid DESC puts the most recently inserted pack first. Re-adding an owned pack is
        // ignored, so its original position is kept.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM playerpacks WHERE playerid = ? ORDER BY "
                + (byPackId ? "packid" : "rowid DESC"), args(playerId));
        while (c.moveToNext()) {
            packs.add(readPlayerPack(c));
        }
        c.close();
        return packs;
    }

    private PlayerPack readPlayerPack(Cursor c) {
        PlayerPack pack = new PlayerPack();
        pack.packId = c.getInt(c.getColumnIndexOrThrow("packid"));
        pack.level = c.getInt(c.getColumnIndexOrThrow("level"));
        pack.subLevel = c.getInt(c.getColumnIndexOrThrow("sublevel"));
        return pack;
    }

    private void addPlayerPack(int playerId, int packId) {
        ContentValues values = new ContentValues();
        values.put("playerid", playerId);
        values.put("packid", packId);
        // CONFLICT_IGNORE keeps the existing level, sublevel and coinsspent when the pack is
        // already owned.
        getWritableDatabase().insertWithOnConflict("playerpacks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The cloud user's "packs": pack ids separated by commas. */
    public void updatePlayerPacksFromString(int playerId, String packs) {
        // For example, "3, 7,x" adds packs 3 and 7 and logs "x". An empty string splits into a
        // single "" entry, which is logged and adds nothing.
        for (String packId : packs.split(",")) {
            try {
                addPlayerPack(playerId, Integer.parseInt(packId.trim()));
            } catch (NumberFormatException err) {
                Crashlytics.log(Log.INFO, TAG, "updatePlayerPacksFromString | Not a pack id: " + packId);
            }
        }
    }

    /** The server's Pack rows of this player; returns the newest updatedAt among them. */
    public Date updatePlayerPacks(int playerId, List<ParseObject> packs) {
        Date lastUpdated = new Date(0);
        for (ParseObject pack : packs) {
            addPlayerPack(playerId, pack.getInt("packId"));
            lastUpdated = later(lastUpdated, pack.getUpdatedAt());
        }
        return lastUpdated;
    }

    /** True while the player pack exists and its coins have not been spent yet. */
    public boolean validatePackDownload(int playerId, int packId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT coinsspent FROM playerpacks WHERE playerid = ? AND packid = ?", args(playerId, packId));
        // Returns false when the pack is not owned or when coinsspent is nonzero.
        boolean unpaid = c.moveToFirst() && c.getInt(0) == 0;
        c.close();
        return unpaid;
    }

    /** Records the coins spent on the pack; the caller lowers the player's coins. */
    public void spendPlayerCoins(int playerId, int coins, int packId) {
        ContentValues values = new ContentValues();
        // This overwrites any earlier value rather than adding to it. Recording 0 coins leaves
        // validatePackDownload returning true.
        values.put("coinsspent", coins);
        getWritableDatabase().update("playerpacks", values, "playerid = ? AND packid = ?", args(playerId, packId));
    }

    // Imported packs

    /**
     * Unzips a pack into folder/packId/ (emptied first when redownload), recording the import.
     * On external storage the pack's pictures are written encrypted with App.key.
     */
    public Boolean importPack(File zip, Context context, int packId, int playerId, boolean redownload,
                              File folder, boolean isExternal, boolean createPlayerPack) {
        // Pack 12 goes into folder/12.
        File packDir = new File(folder, String.valueOf(packId));
        if (redownload) {
            // Deleting the whole pack folder first means files that the new zip no longer contains
            // do not survive the redownload.
            FileUtils.deleteQuietly(packDir);
        }
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Each entry name is resolved relative to the pack folder.
                File file = new File(packDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Zips may leave out directory entries, so each file's parent folders are created
                // here.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                // Only these two pictures are encrypted. Every other file in an external pack is
                // written as it is, and anything reading these two from external storage has to
                // decrypt them with the same key.
                if (isExternal && (entry.getName().equals("pack@2x.png") || entry.getName().equals("pack.gif"))) {
                    // A new cipher is made for each file so that each file's encryption starts
                    // from a fresh state. It needs App.key, which App.onCreate loads before any
                    // import.
                    Cipher encipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    encipher.init(Cipher.ENCRYPT_MODE, App.key);
                    out = new CipherOutputStream(out, encipher);
                }
                IOUtils.copy(zin, out);
                // Closing the CipherOutputStream writes the final padded block. Without the close,
                // the encrypted file would be cut short.
                out.close();
            }
            zin.close();
        } catch (Exception err) {
            // On any failure the method returns false and quizpacks is not updated. Files already
            // written stay in the pack folder.
            Crashlytics.logException(err);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("packid", packId);
        values.put("folder", packDir.getAbsolutePath());
        values.put("external", isExternal ? 1 : 0);
        // Records the store version at import time, or 0 when the store has no row for this pack.
        values.put("version", storeVersion(packId));
        getWritableDatabase().insertWithOnConflict("quizpacks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (createPlayerPack) {
            addPlayerPack(playerId, packId);
        }
        return true;
    }

    public boolean getQuizPackAvailable(int packId) {
        // A minVersion of 0 matches any row with a version of 0 or more.
        return quizPackFolder(packId, 0) != null;
    }

    /** The imported pack, or one with id 0 when it is not imported. */
    public QuizPack getQuizPack(int packId, String language, String country) {
        // The id stays 0 unless quizpacks has a row for the pack.
        QuizPack quizPack = new QuizPack();
        if (getQuizPackAvailable(packId)) {
            quizPack.id = packId;
        }
        return quizPack;
    }

    /** True when the pack is imported at minVersion or later and its picture is on disk. */
    public boolean validatePack(int packId, int minVersion) {
        String folder = quizPackFolder(packId, minVersion);
        return folder != null && new File(folder, "pack@2x.png").exists();
    }

    private String quizPackFolder(int packId, int minVersion) {
        Cursor c = getReadableDatabase().rawQuery("SELECT folder FROM quizpacks WHERE packid = ? AND version >= ?",
                args(packId, minVersion));
        String folder = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return folder;
    }

    private int storeVersion(int packId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT version FROM store WHERE packid = ?", args(packId));
        // Returns 0 when the pack is not in the store.
        int version = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return version;
    }

    // Helpers

    private static String[] args(int... values) {
        // Converts the ints to strings because rawQuery and update only take text selection
        // arguments.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    private static Date later(Date a, Date b) {
        // A null b is ignored, and on a tie a is kept.
        return b != null && b.after(a) ? b : a;
    }

    private static int number(Object value) {
        if (value instanceof Number) {
            // Server and JSON numbers may arrive as Integer, Long or Double. intValue truncates,
            // so 2.9 becomes 2.
            return ((Number) value).intValue();
        }
        try {
            // Text such as "5" parses to 5. Null and non-numeric text give 0.
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException err) {
            return 0;
        }
    }

    private static String text(Object value) {
        // Any non-text value, including null, becomes "".
        return value instanceof String ? (String) value : "";
    }

    // The language's own value, such as fr_title, over the plain one
    private static String localised(Map<String, Object> pack, String language, String key) {
        // With language "fr" and key "title", this uses fr_title when it is non-empty, otherwise
        // title, otherwise "".
        String value = text(pack.get(language + "_" + key));
        return value.isEmpty() ? text(pack.get(key)) : value;
    }

    // An empty allow list allows all; a listed denial always denies
    private static boolean allowed(Map<String, Object> pack, String allowKey, String denyKey, String value) {
        List<String> allow = list(pack.get(allowKey));
        // Both sides are compared in lower case. For example, with regionAvailable ["US","GB"] and
        // country "gb", the pack is allowed unless regionDenied also lists "gb".
        return (allow.isEmpty() || allow.contains(value.toLowerCase())) && !list(pack.get(denyKey)).contains(value.toLowerCase());
    }

    private static List<String> list(Object value) {
        List<String> items = new ArrayList<String>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                // optString returns "" for an element it cannot read, and that "" is then matched
                // like any other value.
                items.add(((JSONArray) value).optString(i).toLowerCase());
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                items.add(String.valueOf(item).toLowerCase());
            }
        }
        return items;
    }
}
