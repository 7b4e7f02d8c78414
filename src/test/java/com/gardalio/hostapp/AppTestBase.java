/*
 * Shared set-up for the app's tests: starts MainActivity as the launcher does, reaches the bridges
 * it registers, and waits for background syncs. The app's own singletons outlive a test while each
 * test gets a fresh data dir, so they are let go after every test.
 */
package com.gardalio.hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

abstract class AppTestBase {

    static final String BAG = "{\"registration\":\"ADG 1234\",\"destination\":\"Mutare\","
            + "\"owner_name\":\"Tendai\",\"owner_phone\":\"0772000000\",\"fee_amount\":\"5\"}";

    protected DeskServer desk;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        drainSync();
        return activity;
    }

    /** Starts the desk stand-in at the portal URL and signs the user in, with an open shift if asked. */
    protected void signIn(String user, boolean shiftOpen) throws Exception {
        desk = new DeskServer(BuildConfig.PORTAL_URL);
        if (shiftOpen) desk.openShift(user);
        CookieManager.getInstance().setCookie(BuildConfig.PORTAL_URL, "session=" + user);
    }

    /** Signs "amai" in at the desk stand-in and starts the app. */
    protected void startSignedIn(boolean shiftOpen) throws Exception {
        signIn("amai", shiftOpen);
        startApp();
    }

    protected JSONObject state() throws Exception {
        return new JSONObject(luggageBridge().getState());
    }

    protected LuggageOfflineStore store() {
        return LuggageOfflineStore.get(RuntimeEnvironment.getApplication());
    }

    protected WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    protected AndroidBluetoothBridge androidBridge() {
        return (AndroidBluetoothBridge) shadowOf(webView()).getJavascriptInterface("AndroidBridge");
    }

    protected LuggageOfflineBridge luggageBridge() {
        return (LuggageOfflineBridge) shadowOf(webView()).getJavascriptInterface("LuggageOffline");
    }

    /** Waits until every sync handed to the executor has ended, then runs what it posted. */
    protected static void drainSync() {
        try {
            ReflectionHelpers.<ExecutorService>getStaticField(LuggageOfflineSync.class, "EXECUTOR")
                    .submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void releaseSingletons() {
        drainSync();
        CookieManager.getInstance().removeAllCookies(null);
        if (desk != null) desk.stop();
        BluetoothPrinterHelper.getInstance().disconnect();
        LuggageOfflineStore store = ReflectionHelpers.getStaticField(LuggageOfflineStore.class, "instance");
        if (store != null) store.close();
        ReflectionHelpers.setStaticField(LuggageOfflineStore.class, "instance", null);
    }
}
