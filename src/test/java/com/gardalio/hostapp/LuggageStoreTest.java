package com.gardalio.hostapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuggageStoreTest extends AppTestBase {

    private static JSONObject pack(long shift, String blocks) throws Exception {
        return new JSONObject("{\"ok\":true,\"shift\":{\"id\":" + shift + ",\"slip_number\":\"S\"},"
                + "\"user\":{\"username\":\"amai\"},\"blocks\":" + blocks + "}");
    }

    private int nextNumber() throws Exception {
        return store().saveBag(new JSONObject(BAG)).getInt("ticket_seq");
    }

    @Test
    public void savePackNeverMovesABlocksNextNumberBack() throws Exception {
        store().savePack(pack(1, "[{\"id\":7,\"start\":100,\"end\":149,\"last_synced\":104}]"));
        assertEquals(45, store().numbersLeft());
        assertEquals(105, nextNumber());
        assertEquals(106, nextNumber());
        store().savePack(pack(1, "[{\"id\":7,\"start\":100,\"end\":149,\"last_synced\":null}]"));
        assertEquals(107, nextNumber());
        store().savePack(pack(1, "[{\"id\":7,\"start\":100,\"end\":149,\"last_synced\":120}]"));
        assertEquals(121, nextNumber());
        assertEquals(28, store().numbersLeft());
    }

    @Test
    public void saveBagIsIdempotentPerClientRefAndUsesTheLowestBlockFirst() throws Exception {
        store().savePack(pack(1, "[{\"id\":2,\"start\":200,\"end\":200},{\"id\":1,\"start\":1,\"end\":1}]"));
        JSONObject bag = new JSONObject(BAG).put("client_ref", "desk-ref-0001");
        assertEquals(1, store().saveBag(bag).getInt("ticket_seq"));
        assertEquals(1, store().saveBag(bag).getInt("ticket_seq"));
        assertEquals(1, store().pendingCount());
        JSONObject shortRef = new JSONObject(BAG).put("client_ref", "short");
        assertNotEquals("short", store().saveBag(shortRef).getString("client_ref"));
        assertEquals(0, store().numbersLeft());
    }

    @Test
    public void onlyFinishedBlocksOfOtherShiftsAreReleasable() throws Exception {
        store().savePack(pack(1, "[{\"id\":1,\"start\":1,\"end\":50},{\"id\":2,\"start\":51,\"end\":100}]"));
        String sent = store().saveBag(new JSONObject(BAG)).getString("client_ref");
        String refused = store().saveBag(new JSONObject(BAG)).getString("client_ref");
        store().savePack(pack(2, "[{\"id\":3,\"start\":101,\"end\":150}]"));
        // Block 1 still has an unsent bag; block 2 has none.
        assertEquals("[{\"block_id\":2,\"unused_from\":51}]", store().releasable().toString());
        store().markSent(sent, 9, null);
        store().markFailed(refused, "taken", false);
        assertEquals(1, store().releasable().length());
        store().markFailed(refused, "taken", true);
        assertEquals(2, store().releasable().length());
        store().markReleased(2);
        assertEquals("[{\"block_id\":1,\"unused_from\":3}]", store().releasable().toString());
    }

    @Test
    public void tidyDropsOnlySyncedBagsOlderThanAWeek() throws Exception {
        store().savePack(pack(1, "[{\"id\":1,\"start\":1,\"end\":50}]"));
        String[] refs = new String[3];
        for (int i = 0; i < 3; i++) refs[i] = store().saveBag(new JSONObject(BAG)).getString("client_ref");
        store().markSent(refs[0], 1, null);
        store().markSent(refs[1], 2, null);
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        store().getWritableDatabase().execSQL("UPDATE bags SET created_at = ? WHERE client_ref <> ?",
                new Object[]{eightDaysAgo, refs[1]});
        store().tidy();
        assertEquals(2, store().recent(10).length());
        assertEquals(1, store().pendingCount());
    }
}
