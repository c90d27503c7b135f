/*
 * Exercises MainActivity's web client and touch handling. It covers which load failures swap in
 * the bundled offline or error pages, the stalled-load timer, pull-to-reload, where links open and
 * how back behaves. Fake errors and requests go straight to the client, and the web view shadow
 * records loads, reloads and back steps for the checks. Whether online() was called decides if the
 * activity treats a stall as lost network.
 */
package com.bratenia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends AppTest {
    static final String OFFLINE = "file:///android_asset/offline.html", ERROR = "file:///android_asset/error.html";

    /**
     * Builds a resource error with only a code and a fixed description.
     */
    static WebResourceError error(final int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test public void networkErrorsShowOfflineServerErrorsShowErrorAndRetryReloads() throws Exception {
        launch(); online();
        // An error on a subresource such as an image leaves the page alone. A host-lookup failure
        // on the main frame loads the offline page, even with the network marked as up.
        client.onReceivedError(web, request(MainActivity.SITE_URL + "logo.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(MainActivity.SITE_URL + "?v=1.0.0", web().getLastLoadedUrl());
        client.onReceivedError(web, request(MainActivity.SITE_URL, true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(OFFLINE, web().getLastLoadedUrl());

        // retry reloads the plain site URL, without the version query of the first load.
        bridge().retry(); idle(0);
        assertEquals(MainActivity.SITE_URL, web().getLastLoadedUrl());
        // An HTTP 500 on the main frame loads the error page instead.
        client.onReceivedHttpError(web, request(MainActivity.SITE_URL, true),
            new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Map.of(), null));
        assertEquals(ERROR, web().getLastLoadedUrl());

        // Both bundled pages must carry a button that calls AndroidApp.retry(), the way back from
        // either page.
        for (String page : new String[] { "offline.html", "error.html" }) {
            try (InputStream in = activity.getAssets().open(page)) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("onclick=\"AndroidApp.retry()\""));
            }
        }
    }

    /**
     * Twenty seconds after a page starts without finishing, an offline device gets the offline
     * page.
     */
    @Test public void aStalledLoadShowsTheSlowNoticeOnlineAndTheOfflinePageWithoutNetwork() {
        launch();
        client.onPageStarted(web, MainActivity.SITE_URL, null);
        idle(20000);
        assertEquals(OFFLINE, web().getLastLoadedUrl());

        // Online, the same stall shows the pull box (the root's last child) with the slow-load
        // notice in its second child, and the site stays loaded.
        launch(); online();
        client.onPageStarted(web, MainActivity.SITE_URL, null);
        idle(20000);
        ViewGroup pullBox = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, pullBox.getVisibility());
        assertEquals("\u0627\u0644\u0646\u062a \u0628\u0637\u064a\u0621\u2026 \u0628\u0646\u062d\u0627\u0648\u0644 \u0646\u062d\u0645\u0651\u0644",
            ((TextView) pullBox.getChildAt(1)).getText().toString());
        assertEquals(MainActivity.SITE_URL, web().getLastLoadedUrl());
    }

    /**
     * Drags straight down from 10 px near the top; dpDown is multiplied by the screen density, so
     * the distance is in dp.
     */
    void drag(float dpDown) {
        float d = activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + dpDown * d, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10 + dpDown * d, 0));
    }

    /**
     * A 60 dp pull does not reload and a 130 dp pull reloads once, so the trigger distance lies
     * between the two.
     */
    @Test public void onlyALongPullFromTheTopReloads() {
        launch();
        drag(60);
        assertEquals(0, web().getReloadInvocations());
        drag(130);
        assertEquals(1, web().getReloadInvocations());
    }

    @Test public void theSiteStaysInsideOtherLinksOpenOutside() {
        launch();
        // Site URLs return false, so the web view loads them itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request(MainActivity.SITE_URL + "orders", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other web links and tel: links are handed to an ACTION_VIEW activity, and the web view
        // does not load them.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/place", true)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://maps.example/place"), out.getData());

        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+20123456", true)));
        assertEquals(Uri.parse("tel:+20123456"), shadowOf(activity).getNextStartedActivity().getData());

        // intent: URLs are parsed into an intent for the named package, with the zxing data URI
        // and the browsable category, and the page stays on its first load.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=com.scanner;end", true)));
        out = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.scanner", out.getPackage());
        assertEquals(Uri.parse("zxing://scan/"), out.getData());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(MainActivity.SITE_URL + "?v=1.0.0", web().getLastLoadedUrl());

        // With activity checking on, starting an activity for a link that no app handles throws
        // ActivityNotFoundException. The app still consumes the link and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:shop@shop-panel.example", true)));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void backGoesBackInTheSiteElseLeaves() {
        launch();
        // With history available, back steps the web view back and keeps the activity open.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After a main-frame failure the fallback page is showing, so back finishes the activity
        // instead of going back, even though history is still there.
        client.onReceivedError(web, request(MainActivity.SITE_URL, true), error(WebViewClient.ERROR_CONNECT));
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());

        launch();
        // With no history, back finishes the activity.
        web().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
