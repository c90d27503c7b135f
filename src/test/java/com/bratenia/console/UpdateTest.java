/*
 * Runs the app's update check against a loopback HTTP server that serves a version manifest and an
 * APK body, and points the app at it through the bratenia.version_url system property. Launching
 * starts the check, and a newer versionCode produces an offer dialog. Accepting the offer
 * downloads the APK behind a progress dialog. The file then goes to the installer through
 * UpdateProvider, or first to the unknown-sources settings when installs are not allowed. The
 * property is restored after each test.
 */
package com.bratenia.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The update host is a plain static file server on loopback.
public class UpdateTest extends AppTest {
    HttpServer server;
    String versionUrl;
    /**
     * The manifest's versionCode: the tests treat 2 as newer than the installed build and 1 as not
     * newer.
     */
    int versionCode = 2;
    /**
     * The APK body, 12000 bytes each set to 7, so the copy read back can be compared byte for
     * byte.
     */
    byte[] apk = new byte[12000];
    /**
     * Incremented on the server thread after each manifest reply, hence volatile for the test
     * thread that polls it.
     */
    volatile int versionHits;

    @Before public void serve() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/version.json", x -> {
            // The manifest's apkUrl points back at this server's /app.apk.
            send(x, ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1.0.1\",\"apkUrl\":\"" + base + "/app.apk\"}").getBytes(StandardCharsets.UTF_8));
            versionHits++;
        });
        server.createContext("/app.apk", x -> send(x, apk));
        server.start();
        // The previous property value is kept so that stop can put it back.
        versionUrl = System.getProperty("bratenia.version_url");
        System.setProperty("bratenia.version_url", base + "/version.json");
    }

    static void send(com.sun.net.httpserver.HttpExchange x, byte[] body) throws java.io.IOException {
        x.sendResponseHeaders(200, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    @After public void stop() {
        server.stop(0);
        System.setProperty("bratenia.version_url", versionUrl);
    }

    /**
     * Launching starts the check, and the offer dialog appears only after the manifest is read, so
     * the test waits for it.
     */
    AlertDialog offer() throws Exception {
        launch();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Accepting the offer shows a progress dialog, which closes when the download ends.
     */
    void download(AlertDialog offer) throws Exception {
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(await(() -> !progress.isShowing()));
    }

    @Test public void aNewerVersionDownloadsAndGoesToTheInstaller() throws Exception {
        AlertDialog offer = offer();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The offer names the new versionName in parentheses.
        assertTrue(shadowOf(offer).getMessage().toString().contains("(1.0.1)"));
        download(offer);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.bratenia.console.updates/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets read access to the provider URI, and reading that URI through the
        // resolver returns exactly the served bytes.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(install.getData()));
    }

    @Test public void installsNotAllowedSendTheUserToAllowThemAndResumeGoesOn() throws Exception {
        AlertDialog offer = offer();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        download(offer);
        Intent allow = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals(Uri.parse("package:com.bratenia.console"), allow.getData());

        // Each resume checks the install permission again. Nothing starts while installs are still
        // refused, and the installer opens once they are allowed.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void noNewerVersionAsksNothingAndAShortDownloadInstallsNothing() throws Exception {
        versionCode = 1;
        launch();
        // A manifest with versionCode 1 is fetched once and brings no dialog; the negative await
        // runs for its full five seconds.
        assertTrue(await(() -> versionHits == 1));
        assertFalse(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

        // A newer manifest with a 5000-byte APK is offered and downloaded, but no installer starts
        // and a toast is shown.
        versionCode = 2; apk = new byte[5000];
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        download(offer());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
