package com.gardalio.hostapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsPortalWithBothBridges() {
        startApp();
        assertEquals(BuildConfig.PORTAL_URL, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertNotNull(androidBridge());
        assertNotNull(luggageBridge());
        assertTrue(androidBridge().isNativeApp());
    }

    @Test
    public void reloadPortalAndGoHomeLoadThePortalAgain() {
        startApp();
        webView().loadUrl("https://elsewhere.example/");
        androidBridge().reloadPortal();
        assertEquals(BuildConfig.PORTAL_URL, shadowOf(webView()).getLastLoadedUrl());
        webView().loadUrl("https://elsewhere.example/");
        androidBridge().goHome();
        assertEquals(BuildConfig.PORTAL_URL, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void cameraPermissionIsCheckedAndAskedFor() {
        startApp();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(androidBridge().hasCameraPermission());
        androidBridge().requestCameraPermission();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(androidBridge().hasCameraPermission());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        startApp();
        androidBridge().openAppSettings();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:com.gardalio.hostapp", next.getDataString());
    }

    @Test
    public void scannedQrTextReachesThePage() {
        startApp();
        androidBridge().startQrScanner();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "IA-\"42\""));
        assertEquals("window.onQrScanned && onQrScanned(\"IA-\\\"42\\\"\")",
                shadowOf(webView()).getLastEvaluatedJavascript());
    }
}
