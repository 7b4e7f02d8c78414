/*
 * Runs background sync for the luggage desk. kick hands runOnce to a single-thread executor,
 * behind an atomic flag so that at most one run is in flight. runOnce makes three POSTs in order:
 * it pushes up to 50 unsent bags, fetches the pack, asking for a block when numbers run low, and
 * releases finished blocks of other shifts. A failed step ends the run early with "signed_out" or
 * "offline". post sends the WebView session cookie, reports redirects as 401 and connection
 * failures as code 0. The final status and time are saved in the store and passed to the listener.
 */
package com.gardalio.hostapp;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background sync for the luggage desk.
 *
 * {@link #kick(Context)} pushes bags accepted offline to /api/offline/sync, fetches
 * the current pack (asking for a new block when numbers run low) and releases blocks
 * of other shifts that have nothing left to send.
 *  - The server reports per bag whether it was saved or refused; only saved bags
 *    leave the pending queue, refused ones are parked.
 *  - Only one sync at a time; kicks while one is running are dropped.
 */
public class LuggageOfflineSync {

    private static final String TAG = "LuggageOfflineSync";
    /**
     * Applied separately to connecting and to reading, so one request can take up to about 24
     * seconds.
     */
    private static final int TIMEOUT_MS = 12000;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * True from a successful kick until its run ends; it guards entry, while the single thread
     * also keeps the runs serial.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    public interface Listener {
        /** @param status "ok" | "signed_out" | "offline" */
        void onSyncFinished(String status);
    }

    /**
     * Volatile, so the executor thread sees the latest listener set from another thread.
     */
    private static volatile Listener listener;

    public static void setListener(Listener l) { listener = l; }

    /** Fire-and-forget: start a sync if none is running. */
    public static void kick(Context context) {
        if (!RUNNING.compareAndSet(false, true)) return;
        final Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // Stays "offline" if runOnce throws, for example on JSON errors from savePack.
            String status = "offline";
            try {
                status = runOnce(app);
            } catch (Exception e) {
                Log.w(TAG, "Offline sync failed", e);
            } finally {
                // The flag is cleared before the status is stored, so a new kick may start while
                // this run's status is still being written.
                RUNNING.set(false);
            }
            LuggageOfflineStore.get(app).setValue("sync_status", status);
            // sync_at changes only when the server answered (ok or signed_out), not on network
            // failure.
            if (!"offline".equals(status)) {
                LuggageOfflineStore.get(app).setValue("sync_at", String.valueOf(System.currentTimeMillis()));
            }
            Listener l = listener;
            // The listener is called on the executor thread, not the main thread.
            if (l != null) l.onSyncFinished(status);
        });
    }

    /**
     * Keeps only the scheme and host of base, dropping path and port; a URL that fails to parse
     * gives an empty string.
     */
    private static String origin() {
        try {
            URL u = new URL(base());
            return u.getProtocol() + "://" + u.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    private static String runOnce(Context app) throws Exception {
        LuggageOfflineStore store = LuggageOfflineStore.get(app);
        String deviceId = store.deviceId();

        // 1) Push bags accepted offline, 50 at a time.
        JSONArray bags = store.unsent(50);
        // With nothing unsent, the push is skipped and the run goes straight to the pack.
        if (bags.length() > 0) {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            body.put("bags", bags);
            Reply sync = post(base() + "api/offline/sync", body);
            // 401 and 403, including redirects that post reports as 401, stop the run before the
            // pack is fetched.
            if (sync.code == 401 || sync.code == 403) return "signed_out";
            // On any other failure the bags stay unsent and are retried on the next kick.
            if (sync.code != 200 || sync.json == null) return "offline";
            JSONArray results = sync.json.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                String ref = r.optString("client_ref");
                // Saved bags leave the queue through markSent; refusals go to markFailed, and only
                // those flagged final are parked. A client_ref not in the store updates no rows.
                if (r.optBoolean("ok")) {
                    store.markSent(ref, r.optLong("parcel_id"),
                            r.isNull("problem") ? null : r.optString("problem", null));
                } else {
                    store.markFailed(ref, r.optString("error", "refused"), r.optBoolean("final", false));
                }
            }
        }

        // 2) Fetch the current pack, asking for a new block when numbers run low.
        JSONObject packBody = new JSONObject();
        packBody.put("device_id", deviceId);
        // Example: with 7 numbers left, 7 < 8 and need_block is true; with no open shift,
        // numbersLeft is 0, so it is always true.
        packBody.put("need_block", store.numbersLeft() < LuggageOfflineStore.LOW_NUMBERS);
        Reply pack = post(base() + "api/offline/pack", packBody);
        if (pack.code == 401 || pack.code == 403) return "signed_out";
        // The pack reply must also carry ok true, or the run ends as offline.
        if (pack.code != 200 || pack.json == null || !pack.json.optBoolean("ok")) return "offline";
        store.savePack(pack.json);

        // 3) Release blocks of other shifts that have nothing left to send.
        JSONArray releasable = store.releasable();
        if (releasable.length() > 0) {
            JSONObject sync = new JSONObject();
            sync.put("device_id", deviceId);
            sync.put("releases", releasable);
            // A failed release request, and any block the server does not list back, leaves the
            // blocks unreleased for the next run and does not change the status.
            Reply released = post(base() + "api/offline/sync", sync);
            if (released.code == 200 && released.json != null) {
                JSONArray done = released.json.optJSONArray("released");
                for (int i = 0; done != null && i < done.length(); i++) {
                    store.markReleased(done.getJSONObject(i).getLong("block_id"));
                }
            }
        }
        // Old synced bags are deleted only after a run that got this far.
        store.tidy();
        return "ok";
    }

    /**
     * code is 0 when no connection was made; json is null for an empty or non-JSON body.
     */
    private static class Reply {
        int code;
        JSONObject json;
    }

    /** POST a JSON body with the web session's cookie. Returns the HTTP code and the
     *  parsed reply; code 0 when no connection could be made. */
    private static Reply post(String url, JSONObject body) {
        Reply reply = new Reply();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Redirects are not followed; they are reported as 401 below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Origin of the server itself, sent alongside the session cookie.
            conn.setRequestProperty("Origin", origin());
            conn.setRequestProperty("User-Agent", "GardaLioApp/1.1.0 (luggage; offline-sync)");
            // The cookie comes from the WebView's CookieManager for the base URL, so these
            // requests share the signed-in web session.
            String cookie = CookieManager.getInstance().getCookie(base());
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) { out.write(payload); }

            reply.code = conn.getResponseCode();
            if (reply.code >= 300 && reply.code < 400) {
                reply.code = 401; // treat redirects as expired sessions
                return reply;
            }
            // For codes from 400 up, the error stream is read, so the server's JSON error body is
            // still parsed.
            InputStream stream = reply.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream != null) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                try { reply.json = new JSONObject(sb.toString()); }
                catch (Exception parse) { reply.json = null; /* non-json reply */ }
            }
            return reply;
        } catch (Exception e) {
            reply.code = 0; // no connection; callers treat this as offline
            return reply;
        } finally {
            // Runs on every path, including the early redirect return.
            if (conn != null) conn.disconnect();
        }
    }

    private static String base() {
        // The portal the WebView is signed in to, so post() sends its session cookie. The trailing
        // slash lets runOnce append paths such as "api/offline/sync" directly.
        return BuildConfig.PORTAL_URL;
    }
}
