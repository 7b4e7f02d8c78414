/*
 * Exposes the offline luggage store to the WebView page: each JavaScript-callable method takes or
 * returns JSON strings, leaves storage to LuggageOfflineStore and starts server pushes with
 * LuggageOfflineSync.kick. openSellScreen keeps a prefill row and switches screens; the next
 * getState call gives that row to the page once and clears it. getState and saveBag report
 * failures inside the returned JSON instead of throwing, so the page always gets an object it can
 * parse.
 */
package com.gardalio.hostapp;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Luggage mode — the offline cashier flow, exposed to the web page as a
 * JavaScript interface. Bags are saved to local state and synced to the
 * server in the background.
 */
public class LuggageOfflineBridge {

    private final MainActivity activity;
    private final LuggageOfflineStore store;
    /**
     * Written by openSellScreen and read by a later getState; volatile makes the write visible to
     * whichever thread runs the next bridge call.
     */
    private volatile String prefill = null; // one-shot row for the sell screen

    public LuggageOfflineBridge(MainActivity activity) {
        this.activity = activity;
        this.store = LuggageOfflineStore.get(activity);
    }

    /** Everything the sell screen needs in one call: pack, numbers left, recent sales,
     *  pending count, device id, sync status, whether we're currently online, and a
     *  one-shot prefilled row. */
    @JavascriptInterface
    public String getState() {
        JSONObject o = new JSONObject();
        try {
            Object pack = store.pack();
            // JSONObject.NULL keeps the key present as a JavaScript null instead of leaving it
            // out.
            o.put("pack", pack == null ? JSONObject.NULL : pack);
            o.put("numbers_left", store.numbersLeft());
            o.put("pending", store.pendingCount());
            o.put("recent", store.recent(30));
            o.put("device_id", store.deviceId());
            o.put("online", activity.isNetworkUp());
            String syncStatus = store.getValue("sync_status");
            o.put("sync_status", syncStatus == null ? "" : syncStatus);
            String syncAt = store.getValue("sync_at");
            // Missing gives 0; a non-numeric stored value throws, and the catch then adds "error",
            // leaving the later keys, prefill included, unset.
            o.put("sync_at", syncAt == null ? 0L : Long.parseLong(syncAt));
            String pf = prefill;
            // Cleared right after reading, so a prefill reaches only one getState and a later
            // reload opens blank.
            prefill = null; // one-shot
            o.put("prefill", pf == null ? JSONObject.NULL : new JSONObject(pf));
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so the error key is always
            // set.
            try { o.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        }
        return o.toString();
    }

    /** Create a bag offline. Bus, destination, owner, phone and fee are required.
     *  Returns {ok, bag} or {ok:false, error}. */
    @JavascriptInterface
    public String saveBag(String json) {
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(json);
            String[] required = {"registration", "destination", "owner_name", "owner_phone", "fee_amount"};
            // Fields are checked in order and the first missing or whitespace-only one stops the
            // save with one general message.
            for (int i = 0; i < required.length; i++) {
                if (in.optString(required[i], "").trim().isEmpty()) {
                    out.put("ok", false);
                    out.put("error", "Fill in the bus, destination, owner, phone and fee.");
                    return out.toString();
                }
            }
            JSONObject bag = store.saveBag(in);
            out.put("ok", true);
            out.put("bag", bag);
            // Reached only after store.saveBag returns, so a failed save never starts a sync.
            LuggageOfflineSync.kick(activity); // push to the server right away
        } catch (LuggageOfflineStore.NoNumbersLeft nl) {
            // the store's message goes straight to the cashier
            try { out.put("ok", false); out.put("error", nl.getMessage()); }
            catch (Exception ignored) {}
        } catch (Exception e) {
            // Also catches JSON from the page that cannot be parsed.
            try { out.put("ok", false); out.put("error", "Could not save: " + e.getMessage()); }
            catch (Exception ignored) {}
        }
        return out.toString();
    }

    /** Mark a bag printed. */
    @JavascriptInterface
    public void markPrinted(String id, String by) {
        store.markPrinted(id, by);
    }

    /** Number of bags not yet synced. */
    @JavascriptInterface
    public int pendingCount() { return store.pendingCount(); }

    /** Numbers left in the pack. */
    @JavascriptInterface
    public int numbersLeft() { return store.numbersLeft(); }

    /** Ask the background sync to push now. */
    @JavascriptInterface
    public void syncNow() { LuggageOfflineSync.kick(activity); }

    /** Open the offline sell screen, optionally prefilled with a JSON row;
     *  null or "{}" opens it blank. */
    @JavascriptInterface
    public boolean openSellScreen(String json) {
        if (json == null) json = "{}";
        // Trimming lets " {} " count as blank; the row is kept as raw text and parsed only in
        // getState, where bad JSON produces an error key.
        this.prefill = "{}".equals(json.trim()) ? null : json;
        activity.openLuggageOfflineScreen();
        return true;
    }

    /** Back from the offline sell screen to the portal page. */
    @JavascriptInterface
    public void backToPortal() {
        activity.reloadPortalPage();
    }
}
