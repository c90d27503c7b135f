/*
 * Base for the Robolectric tests: launch builds MainActivity up to its resumed state and keeps the
 * root layout, web view and web client that the tests drive. The static helpers step the main
 * looper, mark the device online and build fake page requests. Each launch call overwrites the
 * fields, so a test that launches twice works on the newest activity.
 */
package com.bratenia.console;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

// Shared steps for the tests: launch MainActivity, reach its views and clients, move the clock.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ViewGroup root;
    WebView web;
    WebViewClient client;

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The root is the first child of the content frame and the web view is its child 0. Tests
        // find the splash at index 2 and the pull box as the last child.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        client = web().getWebViewClient();
    }

    ShadowWebView web() { return shadowOf(web); }
    /**
     * The page's bridge is the object registered under the JavaScript name AndroidApp.
     */
    MainActivity.Bridge bridge() { return (MainActivity.Bridge) web().getJavascriptInterface("AndroidApp"); }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    // Runs the main looper's due work until the condition holds, for work that another thread posts.
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, about five seconds. The final check is returned, so
        // false means the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        return done.getAsBoolean();
    }

    /**
     * Gives the active network the internet capability so the app's connectivity check sees the
     * device as online; tests that skip this run as offline.
     */
    static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * Builds a GET request with a user gesture and no redirect or headers, for either a main-frame
     * or a subresource load.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
