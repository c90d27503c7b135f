/*
 * Hosts a remote store console site in a full-screen WebView and wraps native features around it.
 * onCreate builds a stacked view tree, loads the site, and starts a splash timer and a background
 * update check. The WebViewClient and WebChromeClient callbacks then drive shared flags
 * (pageLoaded, offline, the splash and timeout runnables), which decide whether the user sees the
 * site, a slow-loading hint, or a bundled offline or error page. Page script calls into the
 * activity through the AndroidApp bridge for retry, voice input, notification and location
 * prompts, and the activity answers by evaluating JavaScript in the page. A separate path fetches
 * a version manifest, downloads a newer APK to the cache directory and hands it to the system
 * installer.
 */
package com.bratenia.console;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// WebView shell for the store console site.
public class MainActivity extends Activity {
    /**
     * Used both to create the notification channel and to build the notification on Android 8+, so
     * the two uses must keep the same value.
     */
    private static final String CHANNEL_ID = "bratenia_orders";
    /**
     * REQ_FILE and REQ_VOICE come back through onActivityResult, while REQ_NOTIF, REQ_LOC and
     * REQ_MIC come back through onRequestPermissionsResult. Each code must stay distinct within
     * its callback, or one flow would receive another's result.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_NOTIF = 2001;
    private static final int REQ_LOC = 2002;
    private static final int REQ_MIC = 2003;
    private static final int REQ_VOICE = 3001;
    /**
     * SharedPreferences file holding last_app_version, notif_asked and loc_asked, which persist
     * across restarts and app updates.
     */
    private static final String PREFS = "bratenia_app";
    /**
     * Packed ARGB ints with full alpha in the top byte. BRAND_GOLD tints the update download bar,
     * and ORANGE tints the page load bar and the splash accent.
     */
    private static final int BRAND_GOLD = 0xFFF2A63B;
    private static final int BRAND_NAVY = 0xFF0B1B33;
    private static final int INK = 0xFF16233F;
    private static final int MUTED = 0xFF6B7280;
    private static final int CREAM = 0xFFFDF7EC;
    private static final int ORANGE = 0xFFF5A623;

    /**
     * The version name is compared with the stored last_app_version on launch and is appended to
     * the user agent and the first-load query. The version code is the value a remote versionCode
     * must exceed before an update is offered.
     */
    public static final String APP_VERSION_NAME = "1.0.0";
    public static final int APP_VERSION_CODE = 1;
    public static final String VERSION_URL = "https://shop-updates.example/version.json";
    /**
     * handleUri keeps a URL inside the WebView only when its host equals this value exactly. Every
     * other http(s) host, including subdomains, is sent to an external app.
     */
    public static final String SITE_HOST = "shop-panel.example";
    public static final String SITE_URL = "https://" + SITE_HOST + "/";

    private WebView web;
    private ProgressBar loadBar;
    private FrameLayout root;
    private View splash;
    private Runnable splashTimer;
    /**
     * Main-looper handler that runs every delayed task here (splash, load watchdog, slow hint,
     * location timeout, notification prompt). Worker threads also post their results through it,
     * so view changes land on the UI thread.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Starts true so the splash timer reports no slow load before any page has started.
     * onPageStarted sets it false for remote URLs, and onPageFinished sets it back to true.
     */
    private boolean pageLoaded = true;
    /**
     * True while a bundled file: asset is shown. It blocks pull-to-refresh, in-WebView back
     * navigation, the slow hint and a second asset load.
     */
    private boolean offline = false;
    /**
     * Set when installApk sent the user to the unknown-sources settings screen, so onResume knows
     * to try the install again on return.
     */
    private boolean waitingInstallPermission = false;
    /**
     * firstPageDone lets only the first finished remote page schedule the notification prompt.
     * notifTimerDone keeps that 12-second timer from being posted twice.
     */
    private boolean firstPageDone = false, notifTimerDone = false;
    /**
     * Shared by the one-shot location listener and its timeout so that only one of them acts.
     * fetchLocation resets it on each new attempt.
     */
    private boolean gotFirstFix = false;
    /**
     * Holds the last position as JSON text. The literal "null" means none yet; the bridge returns
     * it as is, so page code parsing it gets null, and askLocation checks it before fetching
     * again.
     */
    private String geoJson = "null";
    /**
     * True while a 20-second follow-up to the slow hint is pending, so repeated showSlow calls
     * post at most one follow-up.
     */
    private boolean slowShown = false;

    private LinearLayout pullBox; private ProgressBar pullSpin; private TextView pullLabel;
    /**
     * File chooser callback waiting for the picker result. It must be answered exactly once, with
     * null on cancel, before the page can open another chooser.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Pending 20-second load watchdog posted by startTimeout and removed by cancelTimeout.
     */
    private Runnable timeoutRun;
    private android.content.SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        getWindow().setStatusBarColor(CREAM);
        getWindow().setNavigationBarColor(CREAM);
        try {
            // Dark status bar icons, and from Android 8 on dark navigation bar icons, keep the
            // system icons readable on the cream bars. Any failure only leaves the default icon
            // colors.
            int fl = getWindow().getDecorView().getSystemUiVisibility();
            fl |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) fl |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(fl);
        } catch (Throwable ignore) {}

        root = new FrameLayout(this);
        root.setBackgroundColor(CREAM);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        // The site, the bridge and the voice shim injected later all need JavaScript and DOM
        // storage. Mixed content is refused and zoom is disabled, so the page behaves like a fixed
        // app screen.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setSupportMultipleWindows(false);
        // Appends an app marker and the version name to the default user agent, which lets the
        // server tell requests from this shell apart.
        s.setUserAgentString(s.getUserAgentString() + " BrateNiaApp/" + APP_VERSION_NAME);
        web.setBackgroundColor(CREAM);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Exposes Bridge to page script as window.AndroidApp. The voice shim calls
        // AndroidApp.startVoice through this name, so the two must change together.
        web.addJavascriptInterface(new Bridge(), "AndroidApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // FrameLayout children stack in the order they are added: WebView at the bottom, then the
        // 3dp load bar, then the full-screen splash, then the pull indicator on top. The splash
        // therefore hides the page and the load bar until it is removed.
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        loadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadBar.setMax(100);
        // The tint goes through the progress drawable. A missing drawable or a failure only leaves
        // the default color.
        try { if (loadBar.getProgressDrawable() != null) loadBar.getProgressDrawable().setColorFilter(ORANGE, android.graphics.PorterDuff.Mode.SRC_IN); } catch (Throwable ignore) {}
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3));
        lp.gravity = Gravity.TOP; loadBar.setLayoutParams(lp); loadBar.setVisibility(View.GONE);
        root.addView(loadBar);

        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        pullBox = new LinearLayout(this); pullBox.setOrientation(LinearLayout.VERTICAL);
        pullBox.setGravity(Gravity.CENTER_HORIZONTAL);
        pullSpin = new ProgressBar(this); pullSpin.setIndeterminate(true);
        pullBox.addView(pullSpin, new LinearLayout.LayoutParams(dp(34), dp(34)));
        pullLabel = new TextView(this); pullLabel.setText("\u0627\u0633\u062d\u0628 \u0644\u0644\u062a\u062d\u062f\u064a\u062b");
        pullLabel.setTextColor(INK); pullLabel.setTextSize(12); pullLabel.setGravity(Gravity.CENTER);
        pullBox.addView(pullLabel);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; pp.topMargin = dp(28);
        pullBox.setLayoutParams(pp); pullBox.setVisibility(View.INVISIBLE);
        root.addView(pullBox);

        setupPullToRefresh();
        setContentView(root);

        // First run after an app update: clear the cache and load the site with a version query.
        String lastVer = prefs.getString("last_app_version", "");
        // An empty stored value on first install also counts as an update, so the first launch
        // clears the cache too. The query makes the first request URL differ from any cached copy;
        // for example, the site URL becomes site URL plus ?v=1.0.0.
        boolean justUpdated = !APP_VERSION_NAME.equals(lastVer);
        if (justUpdated) { try { web.clearCache(true); } catch (Throwable ignore) {} prefs.edit().putString("last_app_version", APP_VERSION_NAME).apply(); }
        web.loadUrl(justUpdated ? SITE_URL + "?v=" + APP_VERSION_NAME : SITE_URL);
        // The splash timer starts after loadUrl, so its 8-second limit covers the first load. The
        // update check runs on its own thread and does not wait for the page.
        startSplashTimer();
        checkForUpdate();
    }

    // Splash card shown until the first page becomes visible.
    private View buildSplash() {
        // Builds a centered white rounded card (icon, title, subtitle, short orange bar) on a
        // cream full-screen frame. The frame, not the card, is what covers the WebView. If the
        // icon fails to load, the card simply shows no image.
        FrameLayout fr = new FrameLayout(this); fr.setBackgroundColor(CREAM);
        LinearLayout inner = new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER_HORIZONTAL); inner.setPadding(dp(30), dp(26), dp(30), dp(26));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFFFFFFFF); card.setCornerRadius(dp(28));
        inner.setBackground(card); inner.setElevation(dp(6));
        android.widget.ImageView icon = new android.widget.ImageView(this);
        try { icon.setImageResource(R.drawable.splash_icon); } catch (Throwable ignore) {}
        inner.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));
        TextView title = new TextView(this); title.setText("\u0644\u0648\u062d\u0629 \u0627\u0644\u0642\u062f\u0633");
        title.setTextColor(INK); title.setTextSize(30); title.setGravity(Gravity.CENTER);
        try { title.setTypeface(title.getTypeface(), Typeface.BOLD); } catch (Throwable ignore) {}
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); tp.topMargin = dp(14); inner.addView(title, tp);
        TextView sub = new TextView(this); sub.setText("\u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u0645\u062a\u062c\u0631 \u0648\u0627\u0644\u0637\u0644\u0628\u0627\u062a");
        sub.setTextColor(MUTED); sub.setTextSize(14); sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(6); inner.addView(sub, sp);
        View bar = new View(this);
        GradientDrawable bd = new GradientDrawable(); bd.setColor(ORANGE); bd.setCornerRadius(dp(3)); bar.setBackground(bd);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(48), dp(4)); bp.topMargin = dp(18); inner.addView(bar, bp);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); cp.gravity = Gravity.CENTER;
        fr.addView(inner, cp); return fr;
    }

    private void startSplashTimer() {
        cancelSplashTimer();
        // After 8 seconds the splash is removed even if nothing has rendered, and the slow hint
        // appears if a remote load is still running. The runnable clears splashTimer first so
        // cancelSplashTimer never tries to remove a runnable that is already executing.
        splashTimer = new Runnable() { @Override public void run() { splashTimer = null; hideSplash(); if (!pageLoaded && !offline) showSlow(); } };
        ui.postDelayed(splashTimer, 8000);
    }
    /**
     * Can be called repeatedly; a null field means nothing is pending.
     */
    private void cancelSplashTimer() { if (splashTimer != null) { ui.removeCallbacks(splashTimer); splashTimer = null; } }
    private void hideSplash() {
        // Nulling the splash field makes every later call return early. The fade therefore runs
        // once, even though commit, progress, finish, errors and the timer all call this method.
        // If the view cannot animate, it is removed at once.
        cancelSplashTimer(); final View s = splash; if (s == null || s.getVisibility() != View.VISIBLE) return; splash = null;
        try { s.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() { @Override public void run() { try { root.removeView(s); } catch (Throwable ignore) {} } }).start(); }
        catch (Throwable t) { try { root.removeView(s); } catch (Throwable ig) {} }
    }

    /**
     * Converts dp to pixels, rounding to nearest. At density 2.75, dp(3) = 3 × 2.75 + 0.5 = 8.75,
     * which truncates to 8 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    private void setupPullToRefresh() {
        // A pull starts only when the finger goes down with the page scrolled to the top and no
        // asset page showing. Dragging down fades the indicator in over dp(140) and swaps its
        // label past dp(120). At density 2, a 140 px drag gives alpha 0.5, and a 250 px release
        // (past 240 px) reloads.
        web.setOnTouchListener(new View.OnTouchListener() {
            private float startY = 0; private boolean pulling = false;
            // Returning false never consumes the event, so the WebView still scrolls and handles
            // taps while the pull is tracked alongside.
            @Override public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: startY = ev.getY(); pulling = (web.getScrollY() <= 0) && !offline; break;
                    case MotionEvent.ACTION_MOVE:
                        if (pulling) { float dy = ev.getY() - startY;
                            if (dy > 0) { pullBox.setVisibility(View.VISIBLE); pullBox.setAlpha(Math.min(1f, dy / dp(140)));
                                pullLabel.setText(dy > dp(120) ? "\u0633\u064a\u0628 \u0644\u0644\u062a\u062d\u062f\u064a\u062b" : "\u0627\u0633\u062d\u0628 \u0644\u0644\u062a\u062d\u062f\u064a\u062b"); } } break;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                        // UP and CANCEL share this branch, so a cancel past the threshold also
                        // refreshes. Shorter drags just hide the indicator.
                        if (pulling && (ev.getY() - startY) > dp(120) && !offline) { doRefresh(); }
                        else if (pullBox.getVisibility() == View.VISIBLE) pullBox.setVisibility(View.INVISIBLE);
                        pulling = false; break;
                } return false;
            }
        });
    }
    private void doRefresh() {
        // Marks the page as loading and arms the watchdog before reload, so a stalled refresh
        // still ends in the slow or offline state. The indicator stays visible until
        // onPageFinished hides it.
        offline = false; pullBox.setVisibility(View.VISIBLE); pullBox.setAlpha(1f); pullLabel.setText("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u2026");
        pageLoaded = false; startTimeout(); web.reload();
    }

    /**
     * Checks whether the active network claims internet capability; it does not test reachability.
     * A missing ConnectivityManager or any exception counts as online, while no active network
     * counts as offline.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            android.net.Network n = cm.getActiveNetwork(); if (n == null) return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) { return true; }
    }

    private void showSlow() {
        // The load bar and the slow label appear on every call. The follow-up below is posted only
        // when none is pending.
        if (offline) return;
        loadBar.setVisibility(View.VISIBLE); pullBox.setVisibility(View.VISIBLE); pullBox.setAlpha(1f);
        pullLabel.setText("\u0627\u0644\u0646\u062a \u0628\u0637\u064a\u0621\u2026 \u0628\u0646\u062d\u0627\u0648\u0644 \u0646\u062d\u0645\u0651\u0644");
        if (slowShown) return; slowShown = true;
        // Twenty seconds later, if the page still has not finished, connectivity is checked again.
        // No network switches to the offline asset; otherwise the label changes to suggest pulling
        // down to refresh.
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                slowShown = false;
                if (pageLoaded || offline) return;
                if (!isOnline()) showOffline(); else pullLabel.setText("\u0644\u0633\u0647 \u0628\u0646\u062d\u0645\u0651\u0644\u2026 \u0627\u0633\u062d\u0628 \u0644\u062a\u062d\u062a \u0644\u0644\u062a\u062d\u062f\u064a\u062b");
            }
        }, 20000);
    }
    /**
     * offline is set before loadUrl so a second call returns early. onPageStarted keeps it true
     * because the asset URL starts with file:.
     */
    private void showErrorPage() {
        hideSplash(); if (offline) return; offline = true;
        loadBar.setVisibility(View.GONE); pullBox.setVisibility(View.INVISIBLE); cancelTimeout();
        web.loadUrl("file:///android_asset/error.html");
    }
    /**
     * Same flow as showErrorPage but loads the offline asset. It is reached from main-frame
     * network errors, the load watchdog and the slow-hint follow-up.
     */
    private void showOffline() {
        hideSplash(); if (offline) return; offline = true;
        loadBar.setVisibility(View.GONE); pullBox.setVisibility(View.INVISIBLE); cancelTimeout();
        web.loadUrl("file:///android_asset/offline.html");
    }
    /**
     * The watchdog acts only if the page is still unfinished and WebView progress is under 40. At
     * 40 or more, content is arriving and the load is left alone.
     */
    private void startTimeout() {
        cancelTimeout();
        timeoutRun = new Runnable() { @Override public void run() {
            if (!pageLoaded && web.getProgress() < 40) { if (isOnline()) showSlow(); else showOffline(); }
        } };
        ui.postDelayed(timeoutRun, 20000);
    }
    private void cancelTimeout() { if (timeoutRun != null) { ui.removeCallbacks(timeoutRun); timeoutRun = null; } }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the first alternative only. A cancel, an empty list or missing data all report
        // null text with "no-speech", so the page callback always runs.
        if (requestCode == REQ_VOICE) {
            String txt = null; String err = null;
            if (resultCode == RESULT_OK && data != null) {
                java.util.ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (r != null && !r.isEmpty()) txt = r.get(0);
            }
            if (txt == null) err = "no-speech";
            voiceResult(txt, err); return;
        }
        // Other request codes go to the superclass. A file result with no waiting callback is
        // dropped.
        if (requestCode != REQ_FILE) { super.onActivityResult(requestCode, resultCode, data); return; }
        if (filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            // Multiple selections arrive as ClipData and take precedence over getData. A cancelled
            // pick leaves results null, which tells the WebView nothing was chosen.
            if (data.getClipData() != null) {
                results = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < results.length; i++) results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) results = new Uri[] { data.getData() };
        }
        // Past the null check, the callback is answered and cleared in every path.
        filePathCallback.onReceiveValue(results); filePathCallback = null;
    }

    /**
     * Returns false only for http or https on the site host, which lets the WebView load it. Every
     * other URL is handled here and returns true so the WebView does not navigate. A URL with no
     * scheme falls through to openExternally.
     */
    private boolean handleUri(Uri u) {
        if (u == null) return false;
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            if (host.equals(SITE_HOST)) return false;
            openExternally(u); return true;
        }
        if (scheme.equals("intent")) {
            try {
                // intent: URIs are parsed into an Intent; then the component and selector are
                // cleared and the BROWSABLE category is added. The system then resolves the Intent
                // by action, data and category rather than by a named class. Parse or launch
                // failures are dropped but still return true.
                Intent i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE); i.setComponent(null); i.setSelector(null);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i);
            } catch (Throwable ignore) {}
            return true;
        }
        openExternally(u); return true;
    }
    private void openExternally(Uri u) {
        // NEW_TASK opens the target outside this activity's task. With no handler installed, the
        // user gets a toast instead of an exception.
        try { Intent i = new Intent(Intent.ACTION_VIEW, u); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); }
        catch (Throwable t) { toast("\u0645\u0634 \u0642\u0627\u062f\u0631 \u0623\u0641\u062a\u062d \u0627\u0644\u0631\u0627\u0628\u0637 \u062f\u0647"); }
    }
    /**
     * While an asset page is showing, back exits the activity instead of returning to the failed
     * URL in history.
     */
    @Override public void onBackPressed() { if (web != null && !offline && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override protected void onResume() {
        super.onResume();
        // Finishes the update after the user returns from the unknown-sources screen. If install
        // permission is still missing, the flag stays set so the next resume checks again.
        if (waitingInstallPermission && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) { waitingInstallPermission = false; installApk(); }
        }
    }

    private void toast(final String m) {
        try { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
    }

    private void scheduleNotificationAsk() {
        // Runs once per activity instance. The 12-second delay gives the first page time to
        // settle, and askNotifications(false) still applies the stored ask-once rule.
        if (notifTimerDone) return;
        notifTimerDone = true;
        ui.postDelayed(new Runnable() { @Override public void run() { askNotifications(false); } }, 12000);
    }

    // Hook for in-site navigation; currently only reads the path.
    private void onRouteChanged(String url) {
        if (url == null) return;
        Uri.parse(url).getPath();
    }

    // Notifications
    private boolean hasNotifPermission() {
        // Below Android 13 posting notifications needs no runtime grant, so permission counts as
        // held.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return true;
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * A grant of either fine or coarse location counts as having location access.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * manual is true when the page asked through the bridge: it prompts even if asked before and
     * confirms when notifications are already on. Unprompted requests show at most once, because
     * notif_asked is saved before the dialog appears, whatever the user answers. Only the dialog's
     * positive button triggers the system request, whose answer arrives with REQ_NOTIF.
     */
    private void askNotifications(final boolean manual) {
        if (hasNotifPermission()) { if (manual) toast("\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0645\u0641\u0639\u0651\u0644\u0629 \u0628\u0627\u0644\u0641\u0639\u0644"); return; }
        if (!manual && prefs.getBoolean("notif_asked", false)) return;
        prefs.edit().putBoolean("notif_asked", true).apply();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
        // No dialog is built for an activity that is already finishing.
        if (isFinishing()) return;
        try {
            new AlertDialog.Builder(this)
                .setTitle("\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u0637\u0644\u0628\u0627\u062a")
                .setMessage("\u062a\u062d\u0628 \u0646\u0628\u0639\u062a\u0644\u0643 \u0625\u0634\u0639\u0627\u0631 \u0644\u0645\u0627 \u062d\u0627\u0644\u0629 \u0623\u0648\u0631\u062f\u0631\u0643 \u062a\u062a\u063a\u064a\u0631\u060c \u0648\u0644\u0645\u0627 \u064a\u0646\u0632\u0644 \u0639\u0631\u0636 \u062c\u062f\u064a\u062f\u061f\n\n\u062a\u0642\u062f\u0631 \u062a\u0642\u0641\u0644\u0647\u0627 \u0641\u064a \u0623\u064a \u0648\u0642\u062a \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644.")
                .setPositiveButton("\u0641\u0639\u0651\u0644 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        try { requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF); }
                        catch (Throwable t) { toast("\u0645\u0634 \u0642\u0627\u062f\u0631 \u0623\u0637\u0644\u0628 \u0627\u0644\u0625\u0630\u0646"); }
                    }
                }).setNegativeButton("\u0645\u0634 \u062f\u0644\u0648\u0642\u062a\u064a", null).show();
        } catch (Throwable t) { }
    }

    // Location
    private void askLocation(final boolean manual) {
        // With permission held, a manual request fetches only when no position is stored, so
        // repeated taps reuse the earlier result. Otherwise the flow mirrors askNotifications:
        // loc_asked limits unprompted dialogs to one, and the positive button requests fine and
        // coarse together under REQ_LOC.
        if (hasLocationPermission()) { if (manual && "null".equals(geoJson)) fetchLocation(); return; }
        if (!manual && prefs.getBoolean("loc_asked", false)) return;
        prefs.edit().putBoolean("loc_asked", true).apply();
        if (isFinishing()) return;
        try {
            new AlertDialog.Builder(this)
                .setTitle("\u062a\u062d\u062f\u064a\u062f \u0645\u0646\u0637\u0642\u062a\u0643 \u0644\u0644\u062a\u0648\u0635\u064a\u0644")
                .setMessage("\u0639\u0634\u0627\u0646 \u0646\u0639\u0631\u0641 \u0646\u0648\u0635\u0651\u0644 \u0644\u062d\u062f \u0628\u0627\u0628 \u0627\u0644\u0628\u064a\u062a \u0648\u0646\u0642\u0631\u0651\u0628\u0644\u0643 \u0623\u0642\u0631\u0628 \u0641\u0631\u0639\u060c \u0645\u062d\u062a\u0627\u062c\u064a\u0646 \u0646\u0639\u0631\u0641 \u0645\u0646\u0637\u0642\u062a\u0643.\n\n\u0628\u0646\u0627\u062e\u062f \u0645\u0648\u0642\u0639\u0643 \u0648\u0642\u062a \u0627\u0644\u0637\u0644\u0628 \u0628\u0633 \u2014 \u0645\u0634 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629 \u2014 \u0648\u062a\u0642\u062f\u0631 \u062a\u0643\u0645\u0651\u0644 \u0639\u0627\u062f\u064a \u0645\u0646 \u063a\u064a\u0631\u0647\u0627.")
                .setPositiveButton("\u0627\u0633\u0645\u062d \u0628\u0627\u0644\u0645\u0648\u0642\u0639", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        try { requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOC); }
                        catch (Throwable t) { toast("\u0645\u0634 \u0642\u0627\u062f\u0631 \u0623\u0637\u0644\u0628 \u0627\u0644\u0625\u0630\u0646"); }
                    }
                }).setNegativeButton("\u0645\u0634 \u062f\u0644\u0648\u0642\u062a\u064a", null).show();
        } catch (Throwable t) { }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Answers the WebView request saved in onPermissionRequest, clearing the field first so
        // the request is answered once. Only RECORD_AUDIO was requested, so res[0] is its result;
        // an empty array from an interrupted request counts as denied.
        if (req == REQ_MIC) {
            PermissionRequest pr = pendingWebPermission; pendingWebPermission = null;
            if (pr != null) { try {
                if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) pr.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                else { pr.deny(); toast("\u0644\u0627\u0632\u0645 \u062a\u0633\u0645\u062d \u0628\u0627\u0644\u0645\u0627\u064a\u0643 \u0639\u0634\u0627\u0646 \u0627\u0644\u0628\u062d\u062b \u0627\u0644\u0635\u0648\u062a\u064a \u064a\u0634\u062a\u063a\u0644"); }
            } catch (Throwable ignore) {} }
            return;
        }
        // These branches re-read the actual permission state rather than res. A grant of coarse
        // location alone therefore still starts a fetch.
        if (req == REQ_NOTIF) {
            if (hasNotifPermission()) { postWelcomeNotification(); toast("\u062a\u0645 \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a"); }
            else toast("\u0645\u0641\u064a\u0634 \u0645\u0634\u0643\u0644\u0629\u060c \u062a\u0642\u062f\u0631 \u062a\u0641\u0639\u0651\u0644\u0647\u0627 \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0641\u064a \u0623\u064a \u0648\u0642\u062a");
        } else if (req == REQ_LOC) {
            if (hasLocationPermission()) { toast("\u062a\u0645\u0627\u0645\u060c \u0628\u0646\u062d\u062f\u062f \u0645\u0646\u0637\u0642\u062a\u0643\u2026"); fetchLocation(); }
            else toast("\u0645\u0641\u064a\u0634 \u0645\u0634\u0643\u0644\u0629\u060c \u062a\u0642\u062f\u0631 \u062a\u0643\u0645\u0651\u0644 \u0627\u0644\u0637\u0644\u0628 \u0639\u0627\u062f\u064a \u0648\u062a\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646\u0643 \u0628\u0646\u0641\u0633\u0643");
        }
    }

    /**
     * Prefers the newest last-known position among enabled GPS and network providers and uses it
     * at once. Without one, it listens for a single update on GPS if enabled, else on the network
     * provider. The listener removes itself on the first update, and a 20-second timer removes it
     * and tells the user if nothing arrived.
     */
    private void fetchLocation() {
        if (!hasLocationPermission()) return; gotFirstFix = false;
        final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) return;
        Location last = null;
        try {
            String[] provs = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
            for (String p : provs) { if (lm.isProviderEnabled(p)) { Location l = lm.getLastKnownLocation(p);
                // The later timestamp wins regardless of provider. For example, a GPS reading at
                // time 1000 and a network reading at 2000 select the network one.
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l; } }
        } catch (Throwable ignore) {}
        if (last != null) { onLocation(last); return; }
        final LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location loc) { if (gotFirstFix) return; gotFirstFix = true; try { lm.removeUpdates(this); } catch (Throwable t) {} onLocation(loc); }
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };
        try {
            // If GPS is off, the network provider is tried. If that is off too, the user is told
            // location is disabled and no listener is registered.
            String prov = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (!lm.isProviderEnabled(prov)) { toast("\u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0642\u0641\u0648\u0644 \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644"); return; }
            // Zero minimum time and distance deliver the first update as soon as possible.
            // Callbacks run on the main looper, the same thread as the timeout, so gotFirstFix
            // needs no locking.
            lm.requestLocationUpdates(prov, 0, 0f, listener, android.os.Looper.getMainLooper());
            ui.postDelayed(new Runnable() { @Override public void run() { if (gotFirstFix) return; try { lm.removeUpdates(listener); } catch (Throwable t) {} toast("\u0645\u0642\u062f\u0631\u0646\u0627\u0634 \u0646\u062d\u062f\u062f \u0645\u0648\u0642\u0639\u0643\u060c \u062a\u0642\u062f\u0631 \u062a\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646\u0643 \u0628\u0646\u0641\u0633\u0643"); } }, 20000);
        } catch (Throwable t) { toast("\u0645\u0634 \u0642\u0627\u062f\u0631 \u0623\u0648\u0635\u0644 \u0644\u0644\u0645\u0648\u0642\u0639"); }
    }

    /**
     * Reverse geocoding can block on the network, so it runs on a new thread and posts back to the
     * UI thread. The area is sublocality and locality joined by a separator, or the admin area
     * alone when both are missing. For example, sublocality A and locality B give A, separator, B,
     * and locality alone gives B. Any failure leaves the area empty, and the coordinates are still
     * applied.
     */
    private void onLocation(final Location loc) {
        final double lat = loc.getLatitude(), lng = loc.getLongitude();
        new Thread(new Runnable() { @Override public void run() {
            String area = "";
            try {
                Geocoder g = new Geocoder(MainActivity.this, new Locale("ar", "EG"));
                List<Address> list = g.getFromLocation(lat, lng, 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0); StringBuilder sb = new StringBuilder();
                    if (a.getSubLocality() != null) sb.append(a.getSubLocality());
                    if (a.getLocality() != null) { if (sb.length() > 0) sb.append("\u060c "); sb.append(a.getLocality()); }
                    if (sb.length() == 0 && a.getAdminArea() != null) sb.append(a.getAdminArea());
                    area = sb.toString();
                }
            } catch (Throwable ignore) {}
            final String areaF = area;
            ui.post(new Runnable() { @Override public void run() { applyGeo(lat, lng, areaF); } });
        } }).start();
    }

    /**
     * Builds {lat, lng, area} with area never null and stores it in geoJson for the bridge. It
     * then assigns the object to a window global and dispatches a custom DOM event carrying it, so
     * page code can either read the value or listen for it. JSON or WebView errors skip straight
     * to the confirmation dialog.
     */
    private void applyGeo(final double lat, final double lng, final String area) {
        try {
            JSONObject o = new JSONObject(); o.put("lat", lat); o.put("lng", lng); o.put("area", area == null ? "" : area);
            geoJson = o.toString();
            final String js = "window.BrateNiaGeo=" + geoJson + ";\ntry{window.dispatchEvent(new CustomEvent('bratenia:location',{detail:" + geoJson + "}));}catch(e){}";
            web.evaluateJavascript(js, null);
        } catch (Throwable ignore) {}
        // Shows the resolved area when the geocoder returned one, otherwise a generic
        // confirmation. If the dialog fails, a toast shows the same text.
        final String msg = (area != null && area.trim().length() > 0) ? ("\u0645\u0646\u0637\u0642\u062a\u0643: " + area) : "\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639\u0643";
        try {
            new AlertDialog.Builder(this)
                .setTitle("\u0645\u0646\u0637\u0642\u0629 \u0627\u0644\u062a\u0648\u0635\u064a\u0644")
                .setMessage(msg + "\n\n\u0627\u0633\u062a\u062e\u062f\u0645\u0646\u0627\u0647\u0627 \u0639\u0634\u0627\u0646 \u0646\u0638\u0628\u0637 \u0627\u0644\u062a\u0648\u0635\u064a\u0644. \u0644\u0648 \u0645\u0634 \u0635\u062d\u060c \u063a\u064a\u0651\u0631 \u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0641\u064a \u0627\u0644\u0623\u0648\u0631\u062f\u0631 \u0639\u0627\u062f\u064a.")
                .setPositiveButton("\u062a\u0645\u0627\u0645", null).show();
        } catch (Throwable t) { toast(msg); }
    }

    private void postWelcomeNotification() {
        try {
            // On Android 8+, creating a channel with an existing id does not duplicate it, so this
            // can run on every grant.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (nm == null) return;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u0642\u062f\u0633", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent i = new Intent(this, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Android 12+ requires a mutability flag on PendingIntents. Tapping the notification
            // reopens this activity.
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) b = new Notification.Builder(this, CHANNEL_ID); else b = new Notification.Builder(this);
            b.setSmallIcon(R.drawable.ic_notif).setContentTitle("\u0623\u0647\u0644\u0627\u064b \u0628\u064a\u0643 \u0641\u064a \u0627\u0644\u0642\u062f\u0633 \ud83d\udc4b")
                .setContentText("\u0643\u0644 \u062c\u062f\u064a\u062f \u0627\u0644\u0645\u062a\u062c\u0631 \u0647\u062a\u0644\u0627\u0642\u064a\u0647 \u0647\u0646\u0627\u060c \u0648\u0623\u064a \u062d\u0627\u062c\u0629 \u0645\u062d\u062a\u0627\u062c\u0647\u0627 \u0643\u0644\u0651\u0645\u0646\u0627 \u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u062a.")
                .setAutoCancel(true).setContentIntent(pi);
            // The id is fixed, so a later welcome notification replaces an earlier one rather than
            // stacking.
            nm.notify(1001, b.build());
        } catch (Throwable t) { }
    }

    /**
     * Launches the system speech recognizer set to Egyptian Arabic; the result returns through
     * onActivityResult under REQ_VOICE. If no app handles the intent, the page callback gets
     * "not-allowed" immediately.
     */
    private void startVoiceRecognition() {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG");
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "\u0627\u062a\u0643\u0644\u0645 \u0648\u0646\u062c\u064a\u0628 \u0644\u0643 \u0627\u0644\u0645\u0646\u062a\u062c");
            startActivityForResult(i, REQ_VOICE);
        } catch (Throwable t) { voiceResult(null, "not-allowed"); toast("\u0645\u0641\u064a\u0634 \u062a\u0637\u0628\u064a\u0642 \u0635\u0648\u062a \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u062f\u0647"); }
    }

    private void voiceResult(String text, String error) {
        // JSONObject.quote yields an escaped, quoted string literal, so recognized text containing
        // quotes or newlines cannot break the injected call. Null values become JS null. The
        // script's try/catch covers pages where the shim never set the callback.
        String js = "try{window.__alqVoiceCb(" + (text == null ? "null" : JSONObject.quote(text)) + "," + (error == null ? "null" : JSONObject.quote(error)) + ");}catch(e){}";
        try { web.evaluateJavascript(js, null); } catch (Throwable ignore) {}
    }

    /**
     * Replaces the page's SpeechRecognition and webkitSpeechRecognition with a constructor whose
     * start() registers window.__alqVoiceCb and calls AndroidApp.startVoice. When the native
     * result arrives, the callback fires onresult with the transcript at results[0][0], or onerror
     * with the error code, and then always fires onend. A window flag stops a repeat injection on
     * the same page from redefining it.
     */
    private void injectVoiceShim() {
        String js = "(function(){if(window.__alqVoiceShim)return;window.__alqVoiceShim=1;function V(){this.lang='ar-EG';this.interimResults=false;this.maxAlternatives=1;this.continuous=false;}" +
            "V.prototype.start=function(){var self=this;window.__alqVoiceCb=function(txt,err){try{if(txt){self.onresult&&self.onresult({results:[[{transcript:txt}]]});}else{self.onerror&&self.onerror({error:err||'no-speech'});}}catch(e){}try{self.onend&&self.onend();}catch(e){}};try{AndroidApp.startVoice();}catch(e){try{self.onerror&&self.onerror({error:'not-allowed'});}catch(e2){}}};" +
            "V.prototype.stop=function(){};V.prototype.abort=function(){};" +
            "window.SpeechRecognition=V;window.webkitSpeechRecognition=V;})();";
        try { web.evaluateJavascript(js, null); } catch (Throwable ignore) {}
    }

    // App updates
    private void checkForUpdate() {
        // Runs on a daemon thread so it never keeps the process alive. A JVM system property can
        // override the manifest URL, and the timestamp query makes each request unique so caches
        // return a fresh copy. Any network or parse failure is ignored and no prompt appears.
        Thread t = new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(System.getProperty("bratenia.version_url", VERSION_URL) + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Cache-Control", "no-cache");
                if (c.getResponseCode() == 200) {
                    java.io.InputStream in = c.getInputStream();
                    String body = readAll(in).trim();
                    // Only a body starting with "{" is parsed, so an HTML error page is skipped.
                    if (body.startsWith("{")) {
                        JSONObject j = new JSONObject(body);
                        final int vc = j.optInt("versionCode", 0);
                        final String vn = j.optString("versionName", "");
                        String a = j.optString("apkUrl", "");
                        // The download URL comes from apkUrl, or from apk when that is empty, and
                        // a leading slash gets the fixed update origin prefixed. An update is
                        // offered only when versionCode exceeds APP_VERSION_CODE and the URL is
                        // longer than 4 characters. For example, versionCode 2 against 1
                        // qualifies; 1 does not.
                        if (a.length() == 0) a = j.optString("apk", "");
                        if (a.startsWith("/")) a = "https://shop-updates.example" + a;
                        final String apkUrl = a;
                        if (vc > APP_VERSION_CODE && apkUrl.length() > 4) {
                            ui.post(new Runnable() { @Override public void run() { askUpdate(vn, apkUrl); } });
                        }
                    }
                }
            } catch (Throwable ignore) {
            } finally { if (c != null) c.disconnect(); }
        } });
        t.setDaemon(true); t.start();
    }
    /**
     * The version name appears in parentheses only when the manifest supplied one. Accepting
     * starts the download, and the other button just dismisses.
     */
    private void askUpdate(final String vn, final String apkUrl) {
        if (isFinishing()) return;
        try {
            new AlertDialog.Builder(this)
                .setTitle("\u062a\u062d\u062f\u064a\u062b \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0642\u062f\u0633")
                .setMessage("\u0641\u064a \u0646\u0633\u062e\u0629 \u0623\u062d\u062f\u062b" + (vn.length() > 0 ? " (" + vn + ")" : "") + " \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642. \u062a\u062d\u0628 \u062a\u0646\u0632\u0651\u0644\u0647\u0627 \u062f\u0644\u0648\u0642\u062a\u064a\u061f")
                .setPositiveButton("\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { downloadApk(apkUrl); }
                }).setNegativeButton("\u0644\u0627\u062d\u0642\u064b\u0627", null).show();
        } catch (Throwable t) { }
    }
    /**
     * A non-cancelable dialog shows progress while a daemon thread streams the file to update.apk
     * in the cache directory, overwriting any earlier one. The single-element array lets the
     * dialog's cancel button and the worker share a mutable flag from inside anonymous classes.
     * Cancel is noticed only after the next read returns.
     */
    private void downloadApk(final String apkUrl) {
        final ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        try { if (pb.getProgressDrawable() != null) pb.getProgressDrawable().setColorFilter(BRAND_GOLD, android.graphics.PorterDuff.Mode.SRC_IN); } catch (Throwable ignore) {}
        TextView txt = new TextView(this); txt.setText("\u062c\u0627\u0631\u064a \u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u2026"); txt.setPadding(dp(20), dp(8), dp(20), dp(4));
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL);
        lay.addView(txt); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pp.setMargins(dp(20), 0, dp(20), dp(8)); lay.addView(pb, pp);
        final boolean[] cancelled = new boolean[] { false };
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0642\u062f\u0633").setView(lay).setCancelable(false)
            .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { cancelled[0] = true; } }).create();
        try { dlg.show(); } catch (Throwable ignore) {}
        Thread t = new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection c = null; FileOutputStream fos = null; boolean ok = false;
            try {
                File out = new File(getCacheDir(), "update.apk");
                c = (HttpURLConnection) new URL(apkUrl).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(true);
                if (c.getResponseCode() != 200) throw new Exception("bad status");
                int total = c.getContentLength();
                java.io.InputStream in = c.getInputStream(); fos = new FileOutputStream(out);
                byte[] buf = new byte[16384]; int n; long done = 0;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled[0]) throw new Exception("cancelled");
                    fos.write(buf, 0, n); done += n;
                    // Progress is posted only when the server sent a length; for example,
                    // 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. Because
                    // done is a long, done * 100 does not overflow past about 21 MB.
                    if (total > 0) { final int pct = (int) ((done * 100) / total); ui.post(new Runnable() { @Override public void run() { pb.setProgress(pct); } }); }
                }
                // The stream is closed before ok is set, so installApk reads a complete file. A
                // download of 10,000 bytes or less counts as failed, the same floor installApk
                // checks.
                fos.flush(); fos.close(); fos = null; ok = done > 10000;
            } catch (Throwable ignore) {
            } finally {
                try { if (fos != null) fos.close(); } catch (Throwable t) {}
                if (c != null) c.disconnect();
            }
            final boolean downloaded = ok;
            ui.post(new Runnable() { @Override public void run() {
                try { dlg.dismiss(); } catch (Throwable ignore) {}
                // Back on the UI thread, the dialog is dismissed. A user cancel ends quietly, and
                // other failures show a retry toast.
                if (downloaded) installApk(); else if (!cancelled[0]) toast("\u0627\u0644\u062a\u0646\u0632\u064a\u0644 \u0645\u0627 \u0643\u0645\u0644\u0634\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a");
            } });
        } });
        t.setDaemon(true); t.start();
    }
    /**
     * Re-checks the cached file, and if it is missing or too small, starts a fresh update check
     * instead. On Android 8+ without install permission, it opens the unknown-sources settings and
     * sets waitingInstallPermission so onResume calls back here. Otherwise it hands the file to
     * the installer through a content URI with a read grant, because file URIs cannot be shared
     * with other apps on Android 7+.
     */
    private void installApk() {
        File f = new File(getCacheDir(), "update.apk");
        if (!f.exists() || f.length() < 10000) { toast("\u0645\u0644\u0641 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0645\u0634 \u0645\u0648\u062c\u0648\u062f\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a"); checkForUpdate(); return; }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            waitingInstallPermission = true;
            try {
                Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivity(s); toast("\u0641\u0639\u0651\u0644 \u00ab\u0627\u0644\u0633\u0645\u0627\u062d \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u0645\u0635\u062f\u0631\u00bb \u0648\u0627\u0631\u062c\u0639 \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0634\u0627\u0646 \u064a\u0643\u0645\u0651\u0644 \u0627\u0644\u062a\u062b\u0628\u064a\u062a");
            } catch (Throwable t) { toast("\u0641\u0639\u0651\u0644 \u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0623\u0648\u0644"); }
            return;
        }
        Uri uri = Uri.parse("content://com.bratenia.console.updates/update.apk");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(i); } catch (Throwable t) { toast("\u0645\u0634 \u0642\u0627\u062f\u0631 \u0623\u0641\u062a\u062d \u0645\u062b\u0628\u0651\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a"); }
    }
    /**
     * Reads until read returns no bytes, closes the stream and decodes as UTF-8. The whole body is
     * held in memory.
     */
    private static String readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n); in.close(); return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * JavaScript calls these methods on a background thread, not the UI thread. Each method that
     * touches views or starts activities therefore posts to ui; getLocation and version only
     * return values.
     */
    public class Bridge {
        @JavascriptInterface public void retry() {
            // Clears offline before loading the site, so back navigation and the pull gesture work
            // again once the load begins.
            ui.post(new Runnable() { @Override public void run() { offline = false; web.loadUrl(SITE_URL); } });
        }
        @JavascriptInterface public void startVoice() {
            ui.post(new Runnable() { @Override public void run() { startVoiceRecognition(); } });
        }
        @JavascriptInterface public void askNotifications() {
            ui.post(new Runnable() { @Override public void run() { MainActivity.this.askNotifications(true); } });
        }
        @JavascriptInterface public void askLocation() {
            ui.post(new Runnable() { @Override public void run() { MainActivity.this.askLocation(true); } });
        }
        /**
         * Returns the stored JSON text, or "null" before any position was obtained.
         */
        @JavascriptInterface public String getLocation() { return geoJson; }
        @JavascriptInterface public void openSettings() {
            ui.post(new Runnable() { @Override public void run() { try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Throwable ignore) {} } });
        }
        @JavascriptInterface public String version() { return APP_VERSION_NAME; }
    }

    /**
     * Holds at most one WebView audio request while the system microphone dialog is open.
     * onRequestPermissionsResult grants or denies it.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * Tracks page load state: starting a remote page arms the watchdog, a visible commit or finish
     * removes the splash, and main-frame errors choose the offline, error or slow state.
     */
    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req == null ? null : req.getUrl(); return handleUri(u);
        }
        @Override public void onPageStarted(WebView view, String url, Bitmap ico) {
            super.onPageStarted(view, url, ico);
            // offline is recomputed from the scheme on every page start. Loading an asset keeps it
            // true, and loading the site clears it.
            offline = url != null && url.startsWith("file:");
            if (!offline) { pageLoaded = false; loadBar.setVisibility(View.VISIBLE); loadBar.setProgress(0); startTimeout(); }
        }
        @Override public void onPageCommitVisible(WebView view, String url) { super.onPageCommitVisible(view, url); hideSplash(); }
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideSplash();
            // The shim is injected after each finished remote page, because a navigation discards
            // the earlier page's script state.
            if (url != null && !url.startsWith("file:")) injectVoiceShim();
            offline = url != null && url.startsWith("file:");
            pageLoaded = true; loadBar.setVisibility(View.GONE); pullBox.setVisibility(View.INVISIBLE);
            cancelTimeout();
            // Only the first finished remote page schedules the notification prompt.
            if (!offline && !firstPageDone) { firstPageDone = true; scheduleNotificationAsk(); }
        }
        @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            onRouteChanged(url);
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Failed subresources such as images or scripts are ignored; only main-document errors
            // change the screen. Lookup, connect, timeout and IO codes, or having no network, lead
            // to the offline asset. Any other error code leads to the slow hint.
            if (req == null || !req.isForMainFrame()) return;
            hideSplash();
            int code = err == null ? -1 : err.getErrorCode();
            boolean netErr = (code == WebViewClient.ERROR_HOST_LOOKUP) || (code == WebViewClient.ERROR_CONNECT)
                || (code == WebViewClient.ERROR_TIMEOUT) || (code == WebViewClient.ERROR_IO);
            if (!isOnline() || netErr) showOffline(); else showSlow();
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
            if (req == null || !req.isForMainFrame() || resp == null) return;
            // Only 5xx statuses load the error asset; 4xx responses stay visible as the site
            // renders them.
            if (resp.getStatusCode() >= 500) showErrorPage();
        }
    }

    private class Chrome extends WebChromeClient {
        /**
         * Progress of 70 is treated as enough to drop the splash, usually earlier than
         * onPageFinished.
         */
        @Override public void onProgressChanged(WebView view, int p) {
            loadBar.setProgress(p); if (p >= 70) hideSplash(); if (p >= 100) loadBar.setVisibility(View.GONE);
        }
        /**
         * Runs on the UI thread because requestPermissions and the pending field are used there.
         * Requests without audio capture are denied outright. If RECORD_AUDIO is already held,
         * only audio capture is granted even when other resources were asked for; otherwise the
         * request waits in pendingWebPermission for the system dialog.
         */
        @Override public void onPermissionRequest(final PermissionRequest request) {
            if (request == null) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                boolean wantAudio = false; try { for (String r : request.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantAudio = true; } catch (Throwable ignore) {}
                if (!wantAudio) { try { request.deny(); } catch (Throwable ignore) {} return; }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    try { request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }); } catch (Throwable ignore) {}
                } else { pendingWebPermission = request; try { requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC); } catch (Throwable t) { pendingWebPermission = null; try { request.deny(); } catch (Throwable ig) {} } }
            } });
        }
        /**
         * Any earlier unanswered callback is answered with null first. Returning true tells the
         * WebView the picker was launched; returning false after a failure lets the WebView cancel
         * the request itself.
         */
        @Override public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
            if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
            filePathCallback = cb;
            try { Intent i = p.createIntent(); startActivityForResult(i, REQ_FILE); return true; }
            catch (Throwable t) { filePathCallback = null; return false; }
        }
    }
}
