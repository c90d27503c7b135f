/*
 * Drives MainActivity's JavaScript bridge and Chrome client to check the permission flows for
 * notifications, location and the microphone, along with voice search, file picking and the
 * settings shortcut. Permission results go straight into onRequestPermissionsResult with the codes
 * the activity uses: 2001 for notifications, 2002 for location and 2003 for the microphone. Grants
 * are also added to the shadow application whenever the app must see them as held. Idling the
 * looper after bridge calls runs the work they post, and await covers results that arrive later.
 */
package com.bratenia.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = BridgeTest.AreaGeocoder.class)
public class BridgeTest extends AppTest {
    static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces Geocoder for the whole class, so any coordinates resolve to one address with a
     * sub-locality and a locality, which the app joins into the area name the location test
     * expects.
     */
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(new Locale("ar", "EG"));
            a.setSubLocality("Nasr City"); a.setLocality("Cairo");
            return List.of(a);
        }
    }

    /**
     * Returns the permissions passed in the activity's latest requestPermissions call.
     */
    String[] lastAsked() { return shadowOf(activity).getLastRequestedPermission().requestedPermissions; }
    /**
     * Presses the positive button of the latest dialog, the in-app explanation shown before the
     * system ask, then runs the work that the click posts.
     */
    void clickAllow() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0); }

    @Test public void notificationsAreAskedForAndWelcomeOnceGranted() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        launch();
        bridge().askNotifications(); idle(0);
        clickAllow();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, lastAsked());
        // A refusal posts no notification and only leaves a toast, which is kept to compare with
        // the toast shown on a grant.
        activity.onRequestPermissionsResult(2001, lastAsked(), new int[] { DENIED });
        assertEquals(0, shadowOf(nm).size());
        String refused = ShadowToast.getTextOfLatestToast();

        // The grant is added to the shadow app as well, so the app sees the permission held when
        // it posts the welcome notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(2001, lastAsked(), new int[] { GRANTED });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("bratenia_orders", n.getChannelId());
        assertEquals(R.drawable.ic_notif, n.getSmallIcon().getResId());
        assertNotEquals(refused, ShadowToast.getTextOfLatestToast());

        // With the permission already held, asking again shows no new dialog, gives a toast and
        // posts no second notification, so the count stays at one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ShadowToast.reset();
        bridge().askNotifications(); idle(0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(nm).size());
    }

    @Test public void theAutomaticNotificationAskComesOnce12SecondsAfterTheFirstPage() {
        launch();
        // The first finished page schedules the ask: there is no dialog at 11900 ms and exactly
        // one at 12000 ms.
        client.onPageFinished(web, MainActivity.SITE_URL);
        idle(11900);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        idle(100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Shown dialogs add up over the whole test, so a count still at one means the second
        // activity did not ask again, even after 13 s.
        launch();
        client.onPageFinished(web, MainActivity.SITE_URL);
        idle(13000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void locationReachesThePageAndNamesTheArea() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        launch();
        // Asking shows the explanation dialog, then makes the system request for both fine and
        // coarse location.
        bridge().askLocation(); idle(0);
        clickAllow();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, lastAsked());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A GPS fix at 30.06, 31.33 is set as the last known location before the grant result, so
        // the app can read it as soon as it handles code 2002.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.06); fix.setLongitude(31.33); fix.setTime(1000);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.onRequestPermissionsResult(2002, lastAsked(), new int[] { GRANTED, GRANTED });
        // getLocation returns the string "null" until a fix is stored, and the result arrives
        // through later posted work, hence await.
        assertTrue(await(() -> !"null".equals(bridge().getLocation())));

        // The JSON holds lat and lng from the fix and an area built from the shadow geocoder's
        // sub-locality and locality.
        JSONObject geo = new JSONObject(bridge().getLocation());
        assertEquals(30.06, geo.getDouble("lat"), 1e-9);
        assertEquals(31.33, geo.getDouble("lng"), 1e-9);
        assertEquals("Nasr City\u060c Cairo", geo.getString("area"));
        // The same JSON is assigned to window.BrateNiaGeo and sent with a bratenia:location event,
        // and a dialog shows the area to the user.
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js.startsWith("window.BrateNiaGeo=" + bridge().getLocation()));
        assertTrue(js.contains("new CustomEvent('bratenia:location',{detail:"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Nasr City\u060c Cairo"));
    }

    @Test public void locationWithBothProvidersOffTellsTheUser() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The permission is held before launch, so asking goes straight to the providers. With GPS
        // and network both off, the app shows a toast and stores no location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch();
        bridge().askLocation(); idle(0);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals("null", bridge().getLocation());
    }

    @Test public void voiceSearchRunsTheRecogniserAndAnswersThePage() {
        launch();
        // Finishing a page injects a script that installs a window.SpeechRecognition replacement
        // backed by the bridge.
        client.onPageFinished(web, MainActivity.SITE_URL);
        assertTrue(web().getLastEvaluatedJavascript().contains("window.SpeechRecognition=V"));

        // startVoice launches the system recogniser with the ar-EG language.
        bridge().startVoice(); idle(0);
        Intent voice = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        assertEquals("ar-EG", voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> said = new ArrayList<>(List.of("\u0641\u0631\u0627\u062e"));
        // An OK result hands the first recognised text, JSON-quoted, to window.__alqVoiceCb with a
        // null error.
        shadowOf(activity).receiveResult(voice, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertTrue(web().getLastEvaluatedJavascript().contains("window.__alqVoiceCb(\"\u0641\u0631\u0627\u062e\",null)"));

        // A cancelled result with no data reaches the callback as a null text and a no-speech
        // error.
        shadowOf(activity).receiveResult(voice, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(web().getLastEvaluatedJavascript().contains("window.__alqVoiceCb(null,\"no-speech\")"));
    }

    /**
     * Stands in for the web view's permission request and records grant or deny in answer, which
     * stays null while the request is unanswered.
     */
    static class Request extends PermissionRequest {
        final String[] resources; String answer;
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(MainActivity.SITE_URL); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { answer = "granted " + String.join(",", r); }
        @Override public void deny() { answer = "denied"; }
    }

    @Test public void thePageGetsTheMicrophoneOnlyWithThePermission() {
        launch();
        WebChromeClient chrome = web().getWebChromeClient();
        // Camera requests are denied at once.
        Request video = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertEquals("denied", video.answer);

        // A microphone request without the Android permission triggers a RECORD_AUDIO request, and
        // the page's request stays pending until result code 2003 arrives.
        Request refused = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, lastAsked());
        assertNull(refused.answer);
        activity.onRequestPermissionsResult(2003, lastAsked(), new int[] { DENIED });
        assertEquals("denied", refused.answer);

        // After a fresh launch, a granted result passes the page exactly the resources it asked
        // for.
        launch();
        Request allowed = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        web().getWebChromeClient().onPermissionRequest(allowed);
        activity.onRequestPermissionsResult(2003, lastAsked(), new int[] { GRANTED });
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, allowed.answer);

        // Once RECORD_AUDIO is held, the page is granted at once and no Android request is made.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request held = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        web().getWebChromeClient().onPermissionRequest(held);
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.answer);
    }

    @Test public void pickedFilesOrNoneReachThePage() {
        launch();
        WebChromeClient chrome = web().getWebChromeClient();
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // A multiple-selection image chooser whose createIntent returns the intent the activity is
        // expected to start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        };
        final List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");

        // Three rounds share one callback, and the chooser is opened again before each result. A
        // single data Uri gives a one-element array, clip data gives every item in order, and a
        // cancel gives null.
        assertTrue(chrome.onShowFileChooser(web, cb, params));
        assertEquals(pick, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(a));
        chrome.onShowFileChooser(web, cb, params);
        ClipData two = ClipData.newRawUri("", a); two.addItem(new ClipData.Item(b));
        Intent many = new Intent(); many.setClipData(two);
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, many);
        chrome.onShowFileChooser(web, cb, params);
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[] { a }, got.get(0));
        assertArrayEquals(new Uri[] { a, b }, got.get(1));
        assertNull(got.get(2));
    }

    @Test public void settingsOpenThisAppsDetailsAndVersionIsTheName() {
        launch();
        // openSettings opens this package's application details screen, and version reports the
        // version name.
        bridge().openSettings(); idle(0);
        Intent s = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.getAction());
        assertEquals(Uri.parse("package:com.bratenia.console"), s.getData());
        assertEquals("1.0.0", bridge().version());
    }
}
