/*
 * The start: runs the app in Robolectric, its host here, as Android does. It finds the launcher
 * activity in the manifest, creates and resumes it, and prints what it shows. The desk server
 * stand-in (stubs/DeskServer) serves the portal URL, which surefire's portal.url points at this
 * machine; a cashier is signed in with an open shift, so the first sync fetches the pack.
 * Run it by name: mvn -q test -Dtest=Start
 */
package com.gardalio.hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        signIn("cashier", true);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launched = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        drainSync();
        WebView webView = launched.findViewById(R.id.webView);
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("Portal: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridges: " + bridges.keySet());
        System.out.println("LuggageOffline.getState(): "
                + ((LuggageOfflineBridge) bridges.get("LuggageOffline")).getState());
    }
}
