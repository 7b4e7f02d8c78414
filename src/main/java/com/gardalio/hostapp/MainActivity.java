/*
 * The app's start: shows the coach line's portal in the WebView of activity_main and hands the page
 * two JavaScript bridges, "AndroidBridge" (printing, printer selection, camera and QR scan) and
 * "LuggageOffline" (the offline luggage desk). The bridges call in on a background thread, so each
 * method here that touches the WebView or the permission dialog runs on the UI thread.
 */
package com.gardalio.hostapp;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.gardalio.hostapp.databinding.ActivityMainBinding;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LuggageOfflineSync.Listener {

    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_QR_SCAN = 1002;
    /** The offline sell page that ships in src/main/assets. */
    private static final String LUGGAGE_OFFLINE_URL = "file:///android_asset/luggage_offline.html";

    private ActivityMainBinding binding;
    private AndroidBluetoothBridge bluetoothBridge;

    /** Kicks a sync whenever a network comes back, so the desk can fetch more numbers. */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    LuggageOfflineSync.kick(MainActivity.this);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WebSettings settings = binding.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                binding.progressBar.setVisibility(View.GONE);
            }
        });

        bluetoothBridge = new AndroidBluetoothBridge(this);
        binding.webView.addJavascriptInterface(bluetoothBridge, "AndroidBridge");
        binding.webView.addJavascriptInterface(new LuggageOfflineBridge(this), "LuggageOffline");
        binding.webView.loadUrl(BuildConfig.PORTAL_URL);

        LuggageOfflineSync.setListener(this);
        connectivity().registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        LuggageOfflineSync.kick(this);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    /** Loads the portal again (the bridges' reloadPortal, goHome and backToPortal). */
    public void reloadPortalPage() {
        runOnUiThread(() -> binding.webView.loadUrl(BuildConfig.PORTAL_URL));
    }

    /** Shows the system dialog for the camera permission. */
    public void requestCameraPermissionFromJs() {
        runOnUiThread(() -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA));
    }

    /** Hands the scan to the QR scanner app; the text comes back in onActivityResult. */
    public void launchQrScanner() {
        runOnUiThread(() -> startActivityForResult(
                new Intent("com.google.zxing.client.android.SCAN"), REQUEST_QR_SCAN));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_QR_SCAN && resultCode == RESULT_OK && data != null) {
            callPage("onQrScanned", data.getStringExtra("SCAN_RESULT"));
        }
    }

    /** True when the active network is connected. */
    public boolean isNetworkUp() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Loads the offline sell page from the app's assets. */
    public void openLuggageOfflineScreen() {
        runOnUiThread(() -> binding.webView.loadUrl(LUGGAGE_OFFLINE_URL));
    }

    /** Tells the page that a background sync ended, with its status. */
    @Override
    public void onSyncFinished(String status) {
        runOnUiThread(() -> callPage("onLuggageSyncFinished", status));
    }

    /** Calls the page's function with one string argument, if the page defines it. */
    private void callPage(String function, String argument) {
        binding.webView.evaluateJavascript("window." + function + " && " + function + "("
                + JSONObject.quote(argument) + ")", null);
    }

    @Override
    protected void onDestroy() {
        bluetoothBridge.disconnect();
        LuggageOfflineSync.setListener(null);
        connectivity().unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }
}
