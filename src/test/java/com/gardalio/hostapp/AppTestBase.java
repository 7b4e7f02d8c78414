/*
 * Shared set-up for the app's tests: starts MainActivity as the launcher does, reaches the bridges
 * it registers, and waits for background syncs. The app's own singletons outlive a test while each
 * test gets a fresh data dir, so they are let go after every test.
 */
package com.gardalio.hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        drainSync();
        return activity;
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
        BluetoothPrinterHelper.getInstance().disconnect();
        LuggageOfflineStore store = ReflectionHelpers.getStaticField(LuggageOfflineStore.class, "instance");
        if (store != null) store.close();
        ReflectionHelpers.setStaticField(LuggageOfflineStore.class, "instance", null);
    }
}
