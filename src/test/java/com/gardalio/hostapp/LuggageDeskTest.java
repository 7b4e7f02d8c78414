package com.gardalio.hostapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuggageDeskTest extends AppTestBase {

    private static final String NO_NUMBERS = "No offline ticket numbers left on this phone. "
            + "Get signal for a moment so it can fetch more.";

    /** Signs in with an open shift, fetches the pack, then loses the server. */
    private void offlineWithAPack() throws Exception {
        startSignedIn(true);
        desk.stop();
        desk = null;
    }

    private JSONObject save(String json) throws Exception {
        return new JSONObject(luggageBridge().saveBag(json));
    }

    @Test
    public void sellScreenOpensPrefilledOnceAndGoesBackToThePortal() throws Exception {
        startApp();
        assertTrue(luggageBridge().openSellScreen("{\"owner_name\":\"Tendai\"}"));
        assertEquals("file:///android_asset/luggage_offline.html", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("Tendai", state().getJSONObject("prefill").getString("owner_name"));
        assertTrue(state().isNull("prefill"));
        luggageBridge().openSellScreen(" {} ");
        assertTrue(state().isNull("prefill"));
        luggageBridge().backToPortal();
        assertEquals(BuildConfig.PORTAL_URL, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void saveBagTakesTheNextTicketNumberAndCountsFollow() throws Exception {
        offlineWithAPack();
        JSONObject bag = save(BAG).getJSONObject("bag");
        assertEquals("001", bag.getString("ticket_number"));
        assertEquals("amai", bag.getString("accepted_by"));
        assertEquals("SLIP-1", bag.getString("slip_number"));
        assertTrue(bag.getString("tag_number").matches("LUG-\\d{8}-[0-9A-F]{6}"));
        assertEquals("002", save(BAG).getJSONObject("bag").getString("ticket_number"));
        assertEquals(2, luggageBridge().pendingCount());
        assertEquals(DeskServer.BLOCK_SIZE - 2, luggageBridge().numbersLeft());
        assertEquals(2, state().getJSONArray("recent").length());
    }

    @Test
    public void saveBagAnswersItsChecks() throws Exception {
        startSignedIn(false);
        JSONObject missing = save(BAG.replace("\"Mutare\"", "\"  \""));
        assertFalse(missing.getBoolean("ok"));
        assertEquals("Fill in the bus, destination, owner, phone and fee.", missing.getString("error"));
        assertEquals("No open shift on this phone. Open a shift while you have signal.",
                save(BAG).getString("error"));
        assertTrue(save("not json").getString("error").startsWith("Could not save: "));

        // A shift that follows one with numbers left gets no block in its first pack: no numbers
        // left until the next sync.
        for (int shift = 0; shift < 2; shift++) {
            desk.openShift("amai");
            luggageBridge().syncNow();
            drainSync();
        }
        assertEquals(NO_NUMBERS, save(BAG).getString("error"));
        assertEquals(0, luggageBridge().pendingCount());
    }

    @Test
    public void markPrintedStampsTheTagOnce() throws Exception {
        offlineWithAPack();
        String ref = save(BAG).getJSONObject("bag").getString("client_ref");
        luggageBridge().markPrinted(ref, "tag");
        JSONObject stored = state().getJSONArray("recent").getJSONObject(0);
        assertTrue(stored.getString("tag_printed_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertFalse(stored.has("printed_at"));

        String early = save(BAG.replace("{", "{\"tag_printed_at\":\"2026-01-01T00:00:00Z\",")).getJSONObject("bag")
                .getString("client_ref");
        luggageBridge().markPrinted(early, "tag");
        assertEquals("2026-01-01T00:00:00Z",
                state().getJSONArray("recent").getJSONObject(0).getString("tag_printed_at"));
    }

    @Test
    public void sellPageShipsInTheResourcesApk() throws Exception {
        startApp();
        try (InputStream page = activity.getAssets().open("luggage_offline.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("LuggageOffline.saveBag("));
            assertTrue(html.contains("AndroidBridge.printReceipt("));
            assertTrue(html.contains("window.onLuggageSyncFinished"));
        }
    }
}
