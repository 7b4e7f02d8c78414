/*
 * Keeps a luggage desk working without signal. One shared SQLite helper holds settings and the
 * last server pack in a key-value table, ticket-number blocks whose next_no advances as bags are
 * accepted, and the bags with their sync state. savePack merges server blocks so that a block's
 * next number never moves backwards, and saveBag draws the next number from the lowest open block
 * of the pack's shift inside a transaction. The sync side reads unsent, records each outcome with
 * markSent or markFailed, and asks releasable for finished blocks of other shifts before calling
 * markReleased. Every method that queries the tables is synchronized on the single instance, so
 * two draws never interleave.
 */
package com.gardalio.hostapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline ticketing store for the luggage desk.
 *
 * One SQLite file holding:
 *  - kv     : small settings (device_id, the latest pack, when it was fetched)
 *  - blocks : the ticket-number blocks fetched for this desk (next_no marches
 *             forward as bags are taken; a block is marked released once handed back)
 *  - bags   : every bag accepted here, with its sync state
 */
public class LuggageOfflineStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "luggage_offline.db";
    /**
     * onUpgrade makes no schema changes, so raising this number alone leaves the existing tables
     * as they are.
     */
    private static final int DB_VERSION = 1;

    /** When fewer ticket numbers than this remain, the next /pack asks for a fresh block. */
    public static final int LOW_NUMBERS = 8;

    /**
     * The single instance, shared so that the synchronized methods all lock the same object.
     */
    private static LuggageOfflineStore instance;

    public static synchronized LuggageOfflineStore get(Context context) {
        // The application context is kept rather than the caller's, so the helper outlives any one
        // screen.
        if (instance == null) instance = new LuggageOfflineStore(context.getApplicationContext());
        return instance;
    }

    private LuggageOfflineStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT)");
        // Invariant: start_no <= next_no, and next_no > end_no means the block is used up;
        // numbersLeft and saveBag both filter on next_no <= end_no.
        db.execSQL("CREATE TABLE blocks ("
                + "id INTEGER PRIMARY KEY, "
                + "start_no INTEGER NOT NULL, "
                + "end_no INTEGER NOT NULL, "
                + "shift_id INTEGER, "
                + "next_no INTEGER NOT NULL, "        // next number still to hand out
                + "released INTEGER NOT NULL DEFAULT 0)");
        // client_ref is the primary key, so saveBag can find an already stored bag and return it
        // instead of taking a second number.
        db.execSQL("CREATE TABLE bags ("
                + "client_ref TEXT PRIMARY KEY, "
                + "body TEXT NOT NULL, "              // the full record as stored
                + "ticket_seq INTEGER, "              // the ticket number taken from the block
                + "block_id INTEGER, "
                + "shift_id INTEGER, "
                + "created_at INTEGER NOT NULL, "  // epoch millis
                + "synced INTEGER NOT NULL DEFAULT 0, "
                + "parcel_id INTEGER, "
                + "error TEXT, "
                + "final_error INTEGER NOT NULL DEFAULT 0, "
                + "attempts INTEGER NOT NULL DEFAULT 0)");
        // Matches the synced and final_error filters used by unsent and pendingCount.
        db.execSQL("CREATE INDEX bags_synced ON bags (synced, final_error)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migrations yet.
    }

    // --- kv -----------------------------------------------------------------

    public synchronized String getValue(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM kv WHERE key = ?", new String[]{key})) {
            // An absent key gives null, which deviceId and pack treat as not yet set.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public synchronized void setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Because key is the primary key, CONFLICT_REPLACE turns this insert into an upsert.
        getWritableDatabase().insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stable per-desk id, generated once and sent with every sync and pack request. */
    public synchronized String deviceId() {
        String id = getValue("device_id");
        // A missing id, or one shorter than six characters, is replaced and stored, so later calls
        // return the same value.
        if (id == null || id.length() < 6) {
            id = "lug-" + UUID.randomUUID().toString();
            setValue("device_id", id);
        }
        return id;
    }

    /** The pack as last fetched, or null if never fetched or unreadable. */
    public JSONObject pack() {
        String raw = getValue("pack");
        if (raw == null) return null;
        // Stored text that does not parse gives null, the same as a pack never fetched.
        try { return new JSONObject(raw); } catch (JSONException e) { return null; }
    }

    public long packShiftId() {
        JSONObject pack = pack();
        if (pack == null) return 0;
        JSONObject shift = pack.optJSONObject("shift");
        // 0 means no open shift; numbersLeft, saveBag and releasable all treat 0 that way.
        return shift != null ? shift.optLong("id", 0) : 0;
    }

    // --- pack ---------------------------------------------------------------

    /** Store a pack fetched from /pack and merge its blocks: new blocks are added,
     *  known blocks only ever move their next number forward. */
    public synchronized void savePack(JSONObject pack) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // The pack text, its fetch time and the block merge commit together or not at all.
        db.beginTransaction();
        try {
            ContentValues value = new ContentValues();
            value.put("key", "pack");
            value.put("value", pack.toString());
            db.insertWithOnConflict("kv", null, value, SQLiteDatabase.CONFLICT_REPLACE);

            // The same ContentValues is reused; put replaces both keys, so this writes a separate
            // pack_at row.
            value.put("key", "pack_at");
            value.put("value", String.valueOf(System.currentTimeMillis()));
            db.insertWithOnConflict("kv", null, value, SQLiteDatabase.CONFLICT_REPLACE);

            JSONObject shift = pack.optJSONObject("shift");
            long shiftId = shift != null ? shift.optLong("id", 0) : 0;

            JSONArray blocks = pack.optJSONArray("blocks");
            for (int i = 0; blocks != null && i < blocks.length(); i++) {
                JSONObject block = blocks.getJSONObject(i);
                long blockId = block.getLong("id");
                int start = block.getInt("start");
                int end = block.getInt("end");
                // Resume past anything the server has already seen of this block.
                int resumeAt = block.isNull("last_synced") ? start : block.getInt("last_synced") + 1;
                try (Cursor cursor = db.rawQuery(
                        "SELECT next_no FROM blocks WHERE id = ?", new String[]{String.valueOf(blockId)})) {
                    if (cursor.moveToFirst()) {
                        // A known block only moves forward: local 107 against resumeAt 105 stays
                        // 107, while local 103 becomes 105. Numbers already handed out offline are
                        // therefore never issued again. start_no, end_no and shift_id of known
                        // blocks are left unchanged.
                        db.execSQL("UPDATE blocks SET next_no = ? WHERE id = ?",
                                new Object[]{Math.max(cursor.getInt(0), resumeAt), blockId});
                    } else {
                        ContentValues row = new ContentValues();
                        row.put("id", blockId);
                        row.put("start_no", start);
                        row.put("end_no", end);
                        // A new block takes the shift id of the pack it arrived in, which is what
                        // numbersLeft and saveBag match on.
                        row.put("shift_id", shiftId);
                        // The max keeps next_no at or above start even if last_synced lies below
                        // the block.
                        row.put("next_no", Math.max(start, resumeAt));
                        db.insert("blocks", null, row);
                    }
                }
            }
            // A block missing id, start or end makes getJSONObject or getLong throw before this
            // line, so the whole pack save rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Ticket numbers still free on this desk for the open shift. */
    public synchronized int numbersLeft() {
        long shiftId = packShiftId();
        if (shiftId == 0) return 0;
        // Sums the inclusive count left per open block; for example, a block of 100 to 149 at
        // next_no 120 gives 30. Used-up blocks are excluded so they add nothing negative, and with
        // no rows COALESCE returns 0.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(end_no - next_no + 1), 0) FROM blocks "
                        + "WHERE released = 0 AND shift_id = ? AND next_no <= end_no",
                new String[]{String.valueOf(shiftId)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    // --- bags ---------------------------------------------------------------

    public static class NoNumbersLeft extends Exception {
        /**
         * The constructor is package-private, so only this package raises the exception; its
         * message is written to be shown to the desk user.
         */
        NoNumbersLeft(String msg) { super(msg); }
    }

    /** Ticket numbers are zero-padded to at least three digits. */
    public static String fmt(int ticketSeq) {
        // For example, 7 becomes "007" and 1234 stays "1234".
        return String.format(Locale.US, "%03d", ticketSeq);
    }

    /** UTC ISO-8601 timestamp with second precision. */
    private static String isoNow() {
        // The formatter is pinned to UTC, so the literal 'Z' suffix is accurate.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    /** Tag number "LUG-YYYYMMDD-XXXXXX": the UTC date plus three random bytes in hex. */
    private static String newTag() {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] rnd = new byte[3];
        new SecureRandom().nextBytes(rnd);
        // Masking with 0xff turns each signed byte into 0 to 255, so %02X always gives two hex
        // digits; a byte of -1 prints as FF.
        return String.format(Locale.US, "LUG-%s-%02X%02X%02X",
                day.format(new Date()), rnd[0] & 0xff, rnd[1] & 0xff, rnd[2] & 0xff);
    }

    /**
     * Accept a bag offline: take the next free number of the lowest active block of the
     * open shift, stamp the record with ticket, shift and acceptance details, and store it.
     * Idempotent per client_ref.
     */
    public synchronized JSONObject saveBag(JSONObject bag) throws JSONException, NoNumbersLeft {
        // A missing ref or one shorter than eight characters is replaced by a fresh random one, so
        // a repeated call with such a ref stores a second bag.
        String ref = bag.optString("client_ref", "");
        if (ref.length() < 8) ref = "off-" + UUID.randomUUID().toString();

        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.rawQuery(
                "SELECT body FROM bags WHERE client_ref = ?", new String[]{ref})) {
            // Returning before any number is drawn means a retried ref gets back its original
            // ticket and consumes nothing.
            if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0)); // already stored
        }

        long shiftId = packShiftId();
        if (shiftId == 0) {
            throw new NoNumbersLeft("No open shift on this phone. Open a shift while you have signal.");
        }

        // Advancing next_no and inserting the bag commit together, so a failed insert also rolls
        // back the number.
        db.beginTransaction();
        try {
            long blockId;
            int ticketSeq;
            // Ordering by start_no uses blocks up lowest first; only unreleased blocks of the
            // pack's shift with numbers left qualify.
            try (Cursor cursor = db.rawQuery(
                    "SELECT id, next_no FROM blocks WHERE released = 0 AND shift_id = ? "
                            + "AND next_no <= end_no ORDER BY start_no LIMIT 1",
                    new String[]{String.valueOf(shiftId)})) {
                if (!cursor.moveToFirst()) {
                    throw new NoNumbersLeft("No offline ticket numbers left on this phone. "
                            + "Get signal for a moment so it can fetch more.");
                }
                blockId = cursor.getLong(0);
                ticketSeq = cursor.getInt(1);
            }
            // The number is read and then advanced while the lock is held, so no two bags get the
            // same ticket.
            db.execSQL("UPDATE blocks SET next_no = next_no + 1 WHERE id = ?", new Object[]{blockId});

            JSONObject pack = pack();
            JSONObject shift = pack == null ? null : pack.optJSONObject("shift");
            JSONObject user = pack == null ? null : pack.optJSONObject("user");
            // A copy made through toString, so the caller's object is not changed.
            JSONObject stored = new JSONObject(bag.toString());
            stored.put("client_ref", ref);
            stored.put("block_id", blockId);
            stored.put("ticket_seq", ticketSeq);
            stored.put("ticket_number", fmt(ticketSeq));
            stored.put("shift_id", shiftId);
            stored.put("slip_number", shift == null ? "" : shift.optString("slip_number", ""));
            stored.put("accepted_by", user == null ? "" : user.optString("username", ""));
            // Every offline bag is recorded as cash, overwriting any method the caller gave.
            stored.put("payment_method", "CASH");
            stored.put("accepted_at", isoNow());
            // Generate a tag number when the caller did not supply one.
            if (!stored.has("tag_number") || stored.optString("tag_number").isEmpty()) {
                stored.put("tag_number", newTag());
            }

            ContentValues row = new ContentValues();
            row.put("client_ref", ref);
            row.put("body", stored.toString());
            row.put("ticket_seq", ticketSeq);
            row.put("block_id", blockId);
            row.put("shift_id", shiftId);
            row.put("created_at", System.currentTimeMillis());
            // insertOrThrow raises an SQLException on failure, which skips
            // setTransactionSuccessful and rolls back the drawn number.
            db.insertOrThrow("bags", null, row);
            db.setTransactionSuccessful();
            // Returning here still runs the finally block, which commits because the transaction
            // was marked successful.
            return stored;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Print-proof bookkeeping: stamps tag_printed_at (kind "tag") or printed_at
     * (any other kind) into the stored record, once.
     */
    public synchronized void markPrinted(String clientRef, String kind) {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.rawQuery(
                "SELECT body FROM bags WHERE client_ref = ?", new String[]{clientRef})) {
            // An unknown ref does nothing, and a body that fails to parse is ignored by the catch
            // below.
            if (!cursor.moveToFirst()) return;
            JSONObject record = new JSONObject(cursor.getString(0));
            String field = "tag".equals(kind) ? "tag_printed_at" : "printed_at";
            // An existing stamp is kept, so a reprint does not move the recorded time.
            if (!record.has(field)) {
                record.put(field, isoNow());
                db.execSQL("UPDATE bags SET body = ? WHERE client_ref = ?",
                        new Object[]{record.toString(), clientRef});
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Counts every unsynced bag, including refused ones, unlike unsent, which skips them.
     */
    public synchronized int pendingCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM bags WHERE synced = 0", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Unsent, not-yet-refused bags, oldest first, as their stored records. */
    public synchronized JSONArray unsent(int limit) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT body FROM bags WHERE synced = 0 AND final_error = 0 "
                        + "ORDER BY created_at LIMIT " + limit, null)) {
            while (cursor.moveToNext()) out.put(new JSONObject(cursor.getString(0)));
        }
        return out;
    }

    /**
     * Sets synced, so the bag leaves unsent and pendingCount; a null problem clears any earlier
     * error text.
     */
    public synchronized void markSent(String clientRef, long parcelId, String problem) {
        getWritableDatabase().execSQL(
                "UPDATE bags SET synced = 1, parcel_id = ?, error = ? WHERE client_ref = ?",
                new Object[]{parcelId, problem, clientRef});
    }

    /**
     * Increments attempts and stores the error; refused sets final_error to 1 and parks the bag,
     * while false sets it back to 0, so the bag is retried.
     */
    public synchronized void markFailed(String clientRef, String error, boolean refused) {
        getWritableDatabase().execSQL(
                "UPDATE bags SET attempts = attempts + 1, error = ?, final_error = ? "
                        + "WHERE client_ref = ?",
                new Object[]{error, refused ? 1 : 0, clientRef});
    }

    /**
     * All stored bags, newest first, each with its sync state added:
     * synced, error and refused.
     */
    public synchronized JSONArray recent(int limit) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT body, synced, error, final_error FROM bags "
                        + "ORDER BY created_at DESC LIMIT " + limit, null)) {
            while (cursor.moveToNext()) {
                JSONObject rec = new JSONObject(cursor.getString(0));
                rec.put("synced", cursor.getInt(1) == 1);
                // A null error is written as JSONObject.NULL, so the key is always present.
                rec.put("error", cursor.isNull(2) ? JSONObject.NULL : cursor.getString(2));
                rec.put("refused", cursor.getInt(3) == 1);
                out.put(rec);
            }
        }
        return out;
    }

    /** Unreleased blocks of other shifts with no unsent, unrefused bags under them.
     *  Returns [{block_id, unused_from}]. */
    public synchronized JSONArray releasable() throws JSONException {
        JSONArray out = new JSONArray();
        long currentShift = packShiftId();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, next_no FROM blocks b WHERE released = 0 AND shift_id <> ? "
                        + "AND NOT EXISTS (SELECT 1 FROM bags WHERE bags.block_id = b.id "
                        + "AND synced = 0 AND final_error = 0)",
                new String[]{String.valueOf(currentShift)})) {
            while (cursor.moveToNext()) {
                JSONObject release = new JSONObject();
                release.put("block_id", cursor.getLong(0));
                release.put("unused_from", cursor.getInt(1));
                out.put(release);
            }
        }
        return out;
    }

    /**
     * Once set, released keeps the block out of numbersLeft, saveBag and releasable.
     */
    public synchronized void markReleased(long blockId) {
        getWritableDatabase().execSQL(
                "UPDATE blocks SET released = 1 WHERE id = ?", new Object[]{blockId});
    }

    /** Keep the file from growing forever: synced bags older than a week go away. */
    public synchronized void tidy() {
        // Seven days is 604,800,000 ms. Unsynced bags, refused ones included, are never deleted
        // here.
        long cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        getWritableDatabase().execSQL(
                "DELETE FROM bags WHERE synced = 1 AND created_at < ?", new Object[]{cutoff});
    }
}
