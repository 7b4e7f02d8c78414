package com.gardalio.hostapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LuggageSyncTest extends AppTestBase {

    @Test
    public void syncNowFetchesThePackAndABlock() throws Exception {
        startSignedIn(false);
        assertEquals(0, luggageBridge().numbersLeft());
        desk.openShift("amai");
        luggageBridge().syncNow();
        drainSync();
        assertEquals(DeskServer.BLOCK_SIZE, luggageBridge().numbersLeft());
        JSONObject state = state();
        assertEquals("amai", state.getJSONObject("pack").getJSONObject("user").getString("username"));
        assertEquals("ok", state.getString("sync_status"));
        assertTrue(state.getLong("sync_at") > 0);
        assertEquals("window.onLuggageSyncFinished && onLuggageSyncFinished(\"ok\")",
                shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void savedBagsArePushedAndLeaveThePendingCount() throws Exception {
        startSignedIn(true);
        for (int i = 0; i < 2; i++) {
            assertTrue(luggageBridge().saveBag(BAG).contains("\"ok\":true"));
            drainSync();
        }
        assertEquals(0, luggageBridge().pendingCount());
        assertTrue(state().getJSONArray("recent").getJSONObject(0).getBoolean("synced"));
        // The server now knows the two numbers: a store that lost its blocks resumes after them,
        // and with too few numbers left it also gets a new block.
        store().getWritableDatabase().execSQL("DELETE FROM blocks");
        luggageBridge().syncNow();
        drainSync();
        assertEquals(2 * DeskServer.BLOCK_SIZE - 2, luggageBridge().numbersLeft());
    }

    @Test
    public void aRefusedBagIsParkedWithItsError() throws Exception {
        startSignedIn(true);
        store().setValue("device_id", "lug-another-phone");
        luggageBridge().saveBag(BAG);
        drainSync();
        JSONObject bag = state().getJSONArray("recent").getJSONObject(0);
        assertTrue(bag.getBoolean("refused"));
        assertEquals("Ticket number 1 is outside this device's blocks", bag.getString("error"));
        assertEquals(1, luggageBridge().pendingCount());
        assertEquals(0, store().unsent(50).length());
    }

    @Test
    public void blocksOfAnOlderShiftAreReleased() throws Exception {
        startSignedIn(true);
        // A block of the old shift that the server does not know, so does not list as released.
        store().getWritableDatabase().execSQL("INSERT INTO blocks (id, start_no, end_no, shift_id, next_no) "
                + "VALUES (?, ?, ?, ?, ?)", new Object[]{99, 900, 949, store().packShiftId(), 900});
        desk.openShift("amai");
        luggageBridge().syncNow();
        drainSync();
        assertEquals("[{\"block_id\":99,\"unused_from\":900}]", store().releasable().toString());
        try (Cursor released = store().getReadableDatabase().rawQuery(
                "SELECT id FROM blocks WHERE released = 1", null)) {
            assertEquals(1, released.getCount());
        }
    }

    @Test
    public void withoutASessionTheSyncIsSignedOut() throws Exception {
        desk = new DeskServer(BuildConfig.PORTAL_URL);
        startApp();
        JSONObject state = state();
        assertEquals("signed_out", state.getString("sync_status"));
        assertTrue(state.getLong("sync_at") > 0);
    }

    @Test
    public void withoutAServerTheSyncIsOfflineUntilTheNetworkComesBack() throws Exception {
        startApp();
        JSONObject state = state();
        assertEquals("offline", state.getString("sync_status"));
        assertEquals(0, state.getLong("sync_at"));

        signIn("amai", true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(null));
        drainSync();
        assertEquals("ok", state().getString("sync_status"));
        assertEquals(DeskServer.BLOCK_SIZE, luggageBridge().numbersLeft());
    }
}
