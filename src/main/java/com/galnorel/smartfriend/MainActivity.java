/*
 * Runs the companion's only screen: a full-window WebView that loads the bundled page, a Bridge
 * object the page's script calls into, and postJs, which sends results back as calls on window
 * functions. Lifecycle callbacks decide when the floating bubble or the background service runs.
 * They use the core's user-closed flag and the overlay and microphone grants. License state lives
 * in shared preferences, either as a trial with a daily seconds quota guarded by a hash seal or as
 * a signed Pro key checked offline and with a relay. buildLicenseSummary turns that state into a
 * lock decision, and chat, voice and live mode each consult it before they run.
 */
package com.galnorel.smartfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network, model and voice-enrolment work runs on plain background threads started for each
 * request. Their effects reach the page only through postJs, which hands the snippet to the
 * WebView's own thread.
 */
public class MainActivity extends Activity {
    /**
     * Request code for the speech recognizer activity; onActivityResult accepts recognizer results
     * only when they come back with this code.
     */
    private static final int REQ_VOICE = 101;
    /**
     * Code for the bundled request made by ensurePhonePermissions. onRequestPermissionsResult
     * treats every code the same way, including 201 and 202 used by the setup steps.
     */
    private static final int REQ_ALL_PERMS = 102;

    private SharedPreferences prefs;
    private WebView webView;
    private TextToSpeech tts;
    /**
     * Set by the TextToSpeech init callback; until it turns true, speakText drops every request
     * without speaking.
     */
    private boolean ttsReady = false;

    private SmartFriendCore core;
    private AndroidMemoryStore memory;
    private AndroidPhoneTools phoneTools;
    private LiveAudioEngine liveEngine;
    /**
     * Tells the page which handler gets recognized speech, either chat or remote. startVoice sets
     * it and onActivityResult echoes it back.
     */
    private String voiceTarget = "chat";

    /**
     * 259200 seconds is three days; a new trial's expires_at is trial_start plus this.
     */
    private static final long TRIAL_DURATION_SEC = 259200;
    private static final String PLAN_TRIAL = "trial";
    private static final String PLAN_PRO_MONTHLY = "pro_monthly";
    private static final String PLAN_PRO_YEARLY = "pro_yearly";
    /**
     * 600 seconds, which is ten minutes of trial use per UTC day, counted in daily_used.
     */
    private static final int DAILY_TRIAL_LIMIT_SEC = 600;
    private static final String CLOUD_RELAY_URL = "https://relay.example/wp-json/bm/v1/relay";
    /**
     * Seconds to add to the device clock. The clock-sync thread writes it once and any thread may
     * read it, hence volatile. It stays 0 when the check fails or the difference is 120 seconds or
     * less.
     */
    private volatile long trustedNetOffsetSec = 0;
    /**
     * Makes syncNetworkClockBg run its check at most once per activity instance.
     */
    private volatile boolean netClockChecked = false;

    /**
     * Starts the bubble service with the current persona attached. From Android O, the start and
     * show-bubble actions go through startForegroundService, while other actions such as hide or
     * stop use startService. Failures to start are swallowed, so callers get no signal that the
     * service did not come up.
     */
    private void dispatchKeepAliveService(String action) {
        try {
            Intent intent = new Intent(MainActivity.this, FloatingMiniBotService.class).setAction(action);
            intent.putExtra(FloatingMiniBotService.EXTRA_PERSONA, prefs.getString("persona", "asha"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (FloatingMiniBotService.ACTION_START_BG.equals(action) || FloatingMiniBotService.ACTION_SHOW_BUBBLE.equals(action))) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Order matters here. The core and its preferences must exist before the trial state is set
     * up, and the trial must be sealed before the telemetry thread runs its tamper check. The UI
     * observer is attached before the WebView exists, and postJs drops calls while webView is
     * null, so callbacks fired that early reach nothing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#04091a"));
            getWindow().setNavigationBarColor(Color.parseColor("#04091a"));
        }

        core = SmartFriendCore.get(this);
        prefs = core.prefs;
        memory = core.memory;
        phoneTools = core.tools;
        liveEngine = core.liveEngine;
        initTrialIfNeeded();
        syncTelemetryAndCheckUpdateBg();

        // TTS starts asynchronously. The callback flips ttsReady and sets Bengali as the default
        // language, and speakText later switches the language for each reply.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                ttsReady = true;
                tts.setLanguage(new Locale("bn", "IN"));
            }
        });

        core.setUiObserver(new SmartFriendCore.UiObserver() {
            @Override public void onState(String state, String label) {
                // JSONObject.quote turns each value into a JavaScript string literal, so quotes or
                // line breaks in labels or transcripts cannot break the injected call.
                postJs("window.setCompanionState(" + JSONObject.quote(state) + "," + JSONObject.quote(label) + ");");
            }
            @Override public void onTranscript(String who, String text) {
                postJs("window.onLiveTranscript(" + JSONObject.quote(who) + "," + JSONObject.quote(text) + ");");
                syncMemoryToUi();
            }
            @Override public void onError(String err) {
                try {
                    JSONObject res = new JSONObject().put("error", err)
                            .put("license", buildLicenseSummary());
                    postJs("window.onChatReply(" + res.toString() + ");");
                } catch (Exception ignored) {}
            }

            // Live-mode usage arrives as seconds to charge, and only the trial plan is metered.
            // The counter is resealed right after the write, since an unsealed change to
            // daily_used would look like tampering on the next check. Example: daily_used 540 plus
            // a tick of 30 gives 570, leaving 30 seconds on the badge.
            @Override public void onQuotaTick(int seconds) {
                String plan = prefs.getString("plan", PLAN_TRIAL);
                if (PLAN_TRIAL.equals(plan) && seconds > 0) {
                    int currentUsed = prefs.getInt("daily_used", 0);
                    currentUsed += seconds;
                    prefs.edit().putInt("daily_used", currentUsed).apply();
                    
                    sealTrialState();
                    
                    postJs("window.onLicenseUpdate(" + buildLicenseSummary().toString() + ");");
                }
            }

            @Override public void onVoiceLockStatus(String type, boolean locked) {
                postJs("window.onVoiceLockEvent(" + JSONObject.quote(type) + "," + locked + ");");
            }

            // Lets the core refuse live work. Each call rebuilds the whole summary, including the
            // daily rollover and its preference writes.
            @Override public boolean isUsageAllowed() {
                JSONObject lic = buildLicenseSummary();
                return !lic.optBoolean("is_locked", false);
            }
        });

        // The launching intent is handled here as well, not only later intents arriving through
        // onNewIntent.
        handleUnlockIntent(getIntent());

        webView = new WebView(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of the page's contents is switched off explicitly.
            try { WebView.setWebContentsDebuggingEnabled(false); } catch (Exception ignored) {}
        }
        webView.setBackgroundColor(Color.parseColor("#030a18"));
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // File access and DOM storage let the bundled asset page load and keep its own data. Media
        // may play without a user gesture, so audio started from native callbacks is not held
        // back.
        ws.setAllowFileAccess(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        // Every public method of Bridge marked @JavascriptInterface becomes callable from the page
        // as AndroidBridge.name(...). The WebView calls them on its own background thread rather
        // than the main thread, which is why many of them hop to runOnUiThread or start threads.
        webView.addJavascriptInterface(new Bridge(), "AndroidBridge");

        android.widget.FrameLayout rootLayout = new android.widget.FrameLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#04091a"));
        rootLayout.addView(webView, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        ));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Pads the root so the page stays clear of the status and navigation bars and the
            // keyboard, and from Android R also display cutouts. The insets are returned
            // unconsumed.
            rootLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                int left, top, right, bottom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    android.graphics.Insets in = insets.getInsets(
                            android.view.WindowInsets.Type.systemBars() |
                            android.view.WindowInsets.Type.ime() |
                            android.view.WindowInsets.Type.displayCutout()
                    );
                    left = in.left;
                    top = in.top;
                    right = in.right;
                    bottom = in.bottom;
                } else {
                    @SuppressWarnings("deprecation") int sLeft = insets.getSystemWindowInsetLeft();
                    @SuppressWarnings("deprecation") int sTop = insets.getSystemWindowInsetTop();
                    @SuppressWarnings("deprecation") int sRight = insets.getSystemWindowInsetRight();
                    @SuppressWarnings("deprecation") int sBottom = insets.getSystemWindowInsetBottom();
                    left = sLeft;
                    top = sTop;
                    right = sRight;
                    bottom = sBottom;
                }
                v.setPadding(left, top, right, bottom);
                return insets;
            });
        }

        setContentView(rootLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Passing 0 for the light-bar mask clears light appearance, so bar icons are drawn
                // light over the dark bar colors set earlier.
                controller.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }

        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one, then applies any
        // unlock request it carries.
        setIntent(intent);
        handleUnlockIntent(intent);
    }

    /** Window flags an unlock request sets, cleared again when the screen is left. */
    private static final int UNLOCK_WINDOW_FLAGS =
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    /**
     * Acts only when the intent carries sf_unlock_request set to true. From O_MR1 the activity API
     * is used alongside the legacy window flags, and from O the keyguard is asked to dismiss.
     * onStop undoes all of this, so the effect lasts only while the screen stays shown.
     */
    private void handleUnlockIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("sf_unlock_request", false)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                    setTurnScreenOn(true);
                }
                getWindow().addFlags(UNLOCK_WINDOW_FLAGS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    if (km != null) km.requestDismissKeyguard(this, null);
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming to the foreground cancels an earlier explicit close, so the lifecycle code may
        // again show the bubble or start the service.
        core.setUserClosedExplicitly(false);
        // The bubble and the full screen are not shown together, so the bubble is hidden while the
        // activity is visible.
        FloatingMiniBotService.hideBubbleIfAlive();
        
        boolean isListening = liveEngine != null && liveEngine.isListeningActive();
        // Resyncs the page's live button with the engine, which may have been started or stopped
        // while the screen was away.
        postJs("window.onLiveButtonSync(" + isListening + ");");
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean hasOverlay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(this);
        boolean hasMic = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED);
        
        // Either grant is enough to start the background service. The start is skipped when the
        // user closed the app explicitly or the service is already running.
        if (hasOverlay || hasMic) {
            if (!core.isUserClosedExplicitly() && !com.galnorel.smartfriend.FloatingMiniBotService.isServiceRunning()) {
                dispatchKeepAliveService(FloatingMiniBotService.ACTION_START_BG);
            }
        }
        // Status is sent again on every resume because grants can change in system settings while
        // the app is in the background.
        postJs("window.onPermissionStatusSync(" + getPermissionStatusJson() + ");");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves with Home or a similar action, but not on rotation or
        // finishing. Without overlay permission there is no bubble to show. showBubbleIfAlive
        // returns false when no service instance exists, and the service is then started with the
        // show action instead.
        if (!isChangingConfigurations() && !isFinishing() && !core.isUserClosedExplicitly()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
            
            if (!FloatingMiniBotService.showBubbleIfAlive(prefs.getString("persona", "asha"))) {
                dispatchKeepAliveService(FloatingMiniBotService.ACTION_SHOW_BUBBLE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An unlock request shows the screen over the lock only until it is left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
        getWindow().clearFlags(UNLOCK_WINDOW_FLAGS);
        // Leaving for real has three outcomes. With the screen on and overlay permission, the
        // bubble is shown. With the screen off while live listening, the core's keep-alive locks
        // are taken and the background service is started. Any other case, including the screen on
        // without overlay permission, does nothing here. A missing PowerManager counts as
        // interactive.
        if (!isChangingConfigurations() && !isFinishing() && !core.isUserClosedExplicitly()) {
            android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            boolean isInteractive = powerManager == null || powerManager.isInteractive();
            boolean trulyInBackground = (liveEngine != null && liveEngine.isListeningActive());
            
            if (isInteractive && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
                if (!FloatingMiniBotService.showBubbleIfAlive(prefs.getString("persona", "asha"))) {
                    dispatchKeepAliveService(FloatingMiniBotService.ACTION_SHOW_BUBBLE);
                }
            } else if (!isInteractive && trulyInBackground) {
                core.acquireKeepAliveLocks();
                if (!FloatingMiniBotService.isServiceRunning()) {
                    dispatchKeepAliveService(FloatingMiniBotService.ACTION_START_BG);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        core.setUiObserver(null);
        // The observer is cleared first so core callbacks stop posting into this activity. The
        // live engine is shut down only when the activity is really finishing and no service
        // instance is left to keep it running.
        if (isFinishing()) {
            if (!FloatingMiniBotService.isServiceRunning()) {
                if (liveEngine != null) {
                    liveEngine.shutdown();
                }
            }
        }
        // This TTS instance belongs to the activity alone and is released on every destroy,
        // including rotation.
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }

    /**
     * Every message from native code to the page passes through here as a JavaScript snippet run
     * on the WebView's thread, so it may be called from any thread. Callers must build argument
     * text with JSONObject.quote or JSON serialization so the snippet stays valid script.
     */
    private void postJs(final String js) {
        if (webView != null) webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Pushes the whole memory document to the page. If loading fails, the error is ignored and the
     * page keeps its previous copy.
     */
    private void syncMemoryToUi() {
        try {
            JSONObject mem = memory.load();
            postJs("window.onMemorySync(" + mem.toString() + ");");
        } catch (Exception ignored) {}
    }

    /**
     * Asks in one dialog for whichever of the microphone, contacts and phone-call permissions are
     * not yet granted. Before Android M these are granted at install, so nothing is asked.
     */
    private void ensurePhonePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        String[] perms = {
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.CALL_PHONE
        };
        ArrayList<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (checkSelfPermission(p) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQ_ALL_PERMS);
        }
    }

    /**
     * Backwards clock movement, in seconds, that rollDailyCounter tolerates before it treats the
     * clock as rolled back.
     */
    private static final long TRIAL_GRACE_SEC      = 180;
    private static final String TRIAL_HMAC_SECRET  = "TRIAL_SEAL_SECRET_PLACEHOLDER";

    // First 16 bytes of a SHA-256 over ANDROID_ID, as uppercase hex.
    private String getHwDeviceId() {
        // A missing or empty ANDROID_ID is replaced with a fixed string before hashing, so the
        // result is still a hex id.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) androidId = "ANDROID_DEV";
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((androidId + "|SmartFriendMobile").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // 16 bytes give 32 hex characters; license keys bind to the first 16 of them.
            for (int i = 0; i < 16; i++) sb.append(String.format("%02X", digest[i]));
            return sb.toString();
        } catch (Exception e) { return "SFMOBILEDV000001"; }
    }

    /**
     * Uses the trusted clock rather than the raw device clock, and UTC, so the daily rollover
     * happens at the same instant on every device. The zero-padded yyyy-MM-dd form lets plain
     * string comparison order dates correctly, which rollDailyCounter depends on.
     */
    private String curDateUtc() {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return sdf.format(new java.util.Date(getTrustedNowSec() * 1000L));
    }


    /**
     * Reads the Date header of a HEAD request on a background thread and stores the device clock's
     * error as an offset. It uses 3-second timeouts and ignores every exception, so starts without
     * a network simply keep an offset of 0.
     */
    private void syncNetworkClockBg() {
        if (netClockChecked) return;
        // The flag is set before the thread starts, so a second call made while the first check is
        // still running does not start another one.
        netClockChecked = true;
        new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL("https://www.google.com/generate_204").openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                // getHeaderFieldDate opens the connection and returns the default 0 when the
                // header is missing or cannot be parsed. The check below then discards that value.
                long netMs = c.getHeaderFieldDate("Date", 0);
                c.disconnect();
                if (netMs > 1700000000000L) {
                    long netSec = netMs / 1000;
                    long localSec = System.currentTimeMillis() / 1000;
                    // Differences of 120 seconds or less count as normal drift. Example: network
                    // 10,000 s and device 9,500 s give an offset of +500. Network 10,000 s and
                    // device 10,100 s differ by only 100, so the offset stays as it was.
                    if (Math.abs(netSec - localSec) > 120) {
                        trustedNetOffsetSec = netSec - localSec;
                    }
                }
            } catch (Exception ignored) {}
        }).start();
    }

    // Never earlier than the network-corrected clock, so moving the device clock back doesn't help.
    private long getTrustedNowSec() {
        // Example: a device at 9,500 with an offset of +500 returns 10,000. A device running
        // ahead, with an offset of −300, returns its own time.
        long localSec = System.currentTimeMillis() / 1000;
        long netAdjusted = localSec + trustedNetOffsetSec;
        return Math.max(localSec, netAdjusted);
    }

    // Hash over device id and stored trial state, used to detect edits to the stored values.
    private String computeTrialHmac(String plan, long start, long exp, String date, int used) {
        // The fields are joined with a pipe in a fixed order, with the device id first and a
        // constant last. Preferences copied to another device therefore fail the seal check.
        // Returns an empty string if SHA-256 is unavailable.
        try {
            String mat = getHwDeviceId() + "|" + plan + "|" + start + "|" + exp + "|" + date + "|" + used + "|" + TRIAL_HMAC_SECRET;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(mat.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Recomputes the seal from the five current values. Any write to plan, trial_start,
     * expires_at, usage_date or daily_used that is not followed by this call makes the next
     * rollDailyCounter treat the state as tampered. Fields outside the seal, such as license_key,
     * last_seen and clock_tampered, can change without resealing.
     */
    private void sealTrialState() {
        String plan = prefs.getString("plan", PLAN_TRIAL);
        long start = prefs.getLong("trial_start", 0);
        long exp = prefs.getLong("expires_at", 0);
        String date = prefs.getString("usage_date", "");
        int used = prefs.getInt("daily_used", 0);
        prefs.edit().putString("trial_hmac", computeTrialHmac(plan, start, exp, date, used)).apply();
    }

    /**
     * An empty stored seal counts as invalid, which is why initTrialIfNeeded seals existing state
     * that has no seal yet.
     */
    private boolean isTrialSealValid() {
        String stored = prefs.getString("trial_hmac", "");
        if (stored.isEmpty()) return false;
        String expected = computeTrialHmac(
                prefs.getString("plan", PLAN_TRIAL),
                prefs.getLong("trial_start", 0),
                prefs.getLong("expires_at", 0),
                prefs.getString("usage_date", ""),
                prefs.getInt("daily_used", 0));
        return stored.equals(expected);
    }

    /**
     * Runs once per onCreate. The first run writes a fresh three-day trial starting at the trusted
     * time and seals it; later runs only seal when no seal is stored. The clock sync starts first
     * but runs asynchronously, so the time used here normally still has an offset of 0.
     */
    private void initTrialIfNeeded() {
        syncNetworkClockBg();
        long now = getTrustedNowSec();
        if (!prefs.contains("trial_start")) {
            String today = curDateUtc();
            prefs.edit()
                    .putString("plan", PLAN_TRIAL)
                    .putLong("trial_start", now)
                    .putLong("expires_at", now + TRIAL_DURATION_SEC)
                    .putString("usage_date", today)
                    .putInt("daily_used", 0)
                    .putLong("last_seen", now)
                    .apply();
            sealTrialState();
        } else if (prefs.getString("trial_hmac", "").isEmpty()) {
            sealTrialState();
        }
        rollDailyCounter(now);
    }

    /**
     * Runs on every license summary, so each check also advances the day. A broken seal marks
     * tampering and charges the full day. A clock more than the grace period behind last_seen also
     * marks tampering. Otherwise tampering is cleared, last_seen only moves forward, and a new UTC
     * date resets daily_used. Example: with last_seen 10,000 the limit is 9,820, so now 9,850
     * passes and now 9,800 is flagged.
     */
    private void rollDailyCounter(long now) {
        if (!isTrialSealValid()) {
            // 600 equals the daily limit, so the trial has no time left today. The state is not
            // resealed on this path.
            prefs.edit().putBoolean("clock_tampered", true).putInt("daily_used", 600).apply();
            return;
        }
        long lastSeen = prefs.getLong("last_seen", now);
        if (now < lastSeen - TRIAL_GRACE_SEC) {
            prefs.edit().putBoolean("clock_tampered", true).apply();
            return;
        }
        String today = curDateUtc();
        String stored = prefs.getString("usage_date", "");
        SharedPreferences.Editor ed = prefs.edit()
                .putBoolean("clock_tampered", false)
                .putLong("last_seen", Math.max(lastSeen, now));
        // Compares yyyy-MM-dd strings. An earlier or equal date never resets the counter, so
        // moving the date back cannot regain time.
        if (today.compareTo(stored) > 0) {
            ed.putString("usage_date", today).putInt("daily_used", 0);
        }
        ed.apply();
        // Resealing is needed here because usage_date and daily_used may just have changed.
        sealTrialState();
    }

    /**
     * Checks a key offline and returns ok with plan, expiry and the normalized key, or ok set to
     * false with a user message. The key is trimmed and uppercased, then split on '-' into exactly
     * three parts with BM2 first. Parts two and three are unpadded base32: a payload and its
     * Ed25519 signature. Any exception, such as a bad base32 digit or a non-numeric expiry, ends
     * in the generic failure message.
     */
    private JSONObject verifyKeyInternal(String licenseKey) {
        JSONObject res = new JSONObject();
        try {
            String key = (licenseKey == null ? "" : licenseKey.trim().toUpperCase(Locale.US));
            String[] parts = key.split("-");
            if (parts.length != 3 || !"BM2".equals(parts[0])) {
                res.put("ok", false).put("message", "\u09b8\u09a0\u09bf\u0995 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u0995\u09cb\u09a1 \u09b2\u09bf\u0996\u09c1\u09a8 (BM2-... \u09ab\u09b0\u09ae\u09cd\u09af\u09be\u099f)\u0964");
                return res;
            }

            byte[] payload = Ed25519Verifier.decodeBase32NoPad(parts[1]);
            byte[] signature = Ed25519Verifier.decodeBase32NoPad(parts[2]);

            // The verifying public key is built into the app, so only keys signed with its
            // matching private key pass.
            byte[] pub = android.util.Base64.decode("ECT3PwrWngnTYmHTd+65uQsdFCyMSysnvV9mG05iroQ=", android.util.Base64.DEFAULT);

            boolean isValid = Ed25519Verifier.verify(pub, payload, signature);
            if (!isValid) {
                res.put("ok", false).put("message", "\u09ad\u09c1\u09df\u09be \u09ac\u09be \u0985\u0995\u09be\u09b0\u09cd\u09af\u0995\u09b0 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u0995\u09c0\u0964");
                return res;
            }

            String payloadStr = new String(payload, java.nio.charset.StandardCharsets.UTF_8);
            // The signed payload must have exactly four pipe-separated fields: plan code, expiry
            // in epoch seconds, device binding, and a fourth field not read here.
            String[] fields = payloadStr.split("\\|");
            if (fields.length != 4) {
                res.put("ok", false).put("message", "\u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u09ab\u09b0\u09ae\u09cd\u09af\u09be\u099f \u09b8\u09a0\u09bf\u0995 \u09a8\u09df\u0964");
                return res;
            }

            String plan = "";
            // P or Y means yearly and B or M means monthly; any other code is refused.
            if ("P".equals(fields[0]) || "Y".equals(fields[0])) plan = PLAN_PRO_YEARLY;
            else if ("B".equals(fields[0]) || "M".equals(fields[0])) plan = PLAN_PRO_MONTHLY;
            if (plan.isEmpty()) {
                res.put("ok", false).put("message", "\u0985\u0995\u09be\u09b0\u09cd\u09af\u0995\u09b0 \u09aa\u09cd\u09b2\u09cd\u09af\u09be\u09a8 \u0995\u09cb\u09a1\u0964");
                return res;
            }

            long exp = Long.parseLong(fields[1]);
            long now = getTrustedNowSec();
            // Compared with the trusted clock; a key whose expiry equals now is already refused.
            if (exp <= now) {
                res.put("ok", false).put("message", "\u098f\u0987 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8\u099f\u09bf\u09b0 \u09ae\u09c7\u09df\u09be\u09a6 \u09b6\u09c7\u09b7 \u09b9\u09df\u09c7 \u0997\u09c7\u099b\u09c7\u0964");
                return res;
            }

            String currentHw = getHwDeviceId();
            String reqHw = fields[2];
            // ANY is accepted on every device. Otherwise the field must equal the first 16 hex
            // characters of getHwDeviceId, which are uppercase like the uppercased key.
            if (!"ANY".equals(reqHw) && !reqHw.equals(currentHw.substring(0, 16))) {
                res.put("ok", false).put("message", "\u098f\u0987 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8\u099f\u09bf \u0985\u09a8\u09cd\u09af \u09a1\u09bf\u09ad\u09be\u0987\u09b8\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u09b2\u0995 \u0995\u09b0\u09be\u0964");
                return res;
            }

            res.put("ok", true)
               .put("plan", plan)
               .put("expires_at", exp)
               .put("key", key);
        } catch (Exception e) {
            try { res.put("ok", false).put("message", "\u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964"); } catch (Exception ignored) {}
        }
        return res;
    }

    /**
     * Builds the JSON that the page and the native gates read: plan, labels, badge, ad-free flag,
     * lock state and reason, device id and key. It has side effects, since it runs the daily
     * rollover and may downgrade a Pro plan. It is called from the UI thread, the WebView bridge
     * thread and worker threads.
     */
    private JSONObject buildLicenseSummary() {
        JSONObject lic = new JSONObject();
        try {
            long now = getTrustedNowSec();
            rollDailyCounter(now);

            String plan = prefs.getString("plan", PLAN_TRIAL);
            String storedKey = prefs.getString("license_key", "");
            long expiresAt = prefs.getLong("expires_at", 0);

            // Pro plans are verified again from the stored key on every call. A key that no longer
            // verifies, for example after it expires, turns the plan back into the trial with
            // trial_start plus three days as expiry. That date is already past once three days
            // have gone since the trial began, so the result is then locked.
            if (PLAN_PRO_MONTHLY.equals(plan) || PLAN_PRO_YEARLY.equals(plan)) {
                JSONObject check = verifyKeyInternal(storedKey);
                if (!check.optBoolean("ok", false)) {
                    long trialStart = prefs.getLong("trial_start", now);
                    expiresAt = trialStart + TRIAL_DURATION_SEC;
                    prefs.edit().putString("plan", PLAN_TRIAL).putString("license_key", "").putLong("expires_at", expiresAt).apply();
                    plan = PLAN_TRIAL;
                } else {
                    // A valid key can only shorten the stored expiry, never extend it.
                    expiresAt = Math.min(expiresAt, check.optLong("expires_at", expiresAt));
                }
            }

            // Rounds remaining time up to whole days. Example: 1 second or 86,400 seconds left
            // shows 1 day, 86,401 seconds shows 2, and an expired plan shows 0.
            long daysLeft = expiresAt > now ? (expiresAt - now + 86399) / 86400 : 0;
            String badge; String reason = ""; boolean locked = false;

            // Lock reasons are checked in priority order: a remote or tamper block, then clock
            // tampering, then the plan's own expiry and, for the trial, the daily quota.
            if (prefs.getBoolean("remote_blocked", false)) {
                locked = true;
                reason = prefs.getString("remote_block_reason", "\u09b8\u09c1\u09b0\u0995\u09cd\u09b7\u09be \u09a8\u09c0\u09a4\u09bf \u09b2\u0999\u09cd\u0998\u09a8\u09c7\u09b0 \u0995\u09be\u09b0\u09a3\u09c7 \u098f\u0987 \u09a1\u09bf\u09ad\u09be\u0987\u09b8\u099f\u09bf \u09ac\u09cd\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964");
                badge = "Blocked";
            } else if (prefs.getBoolean("clock_tampered", false)) {
                locked = true;
                reason = "\u09ab\u09cb\u09a8\u09c7\u09b0 \u09a4\u09be\u09b0\u09bf\u0996/\u09b8\u09ae\u09df \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u09a7\u09b0\u09be \u09aa\u09dc\u09c7\u099b\u09c7\u0964 \u09b8\u09a0\u09bf\u0995 \u09b8\u09ae\u09df \u09b8\u09c7\u099f \u0995\u09b0\u09c1\u09a8\u0964";
                badge = "Clock Locked";
            } else if (PLAN_TRIAL.equals(plan)) {
                int usedVal = prefs.getInt("daily_used", 0);
                // Example: daily_used 575 leaves 25 seconds, and any value of 600 or more gives 0.
                int remainingSeconds = Math.max(0, DAILY_TRIAL_LIMIT_SEC - usedVal);
                
                if (expiresAt <= now) {
                    locked = true;
                    reason = "\u0986\u09aa\u09a8\u09be\u09b0 \u09e9 \u09a6\u09bf\u09a8\u09c7\u09b0 \u09ab\u09cd\u09b0\u09bf \u099f\u09cd\u09b0\u09be\u09df\u09be\u09b2\u09c7\u09b0 \u09ae\u09c7\u09df\u09be\u09a6 \u09b6\u09c7\u09b7\u0964 \u09ac\u09bf\u099c\u09cd\u099e\u09be\u09aa\u09a8\u09ae\u09c1\u0995\u09cd\u09a4 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0\u09c7\u09b0 \u099c\u09a8\u09cd\u09af Smart Pro (\u20b9\u09eb\u09e6/\u09ae\u09be\u09b8 \u09ac\u09be \u20b9\u09ea\u09ef\u09ef/\u09ac\u099b\u09b0) \u09a8\u09bf\u09a8\u0964";
                } else if (remainingSeconds <= 0) {
                    locked = true;
                    reason = "\u0986\u099c\u0995\u09c7\u09b0 \u09e7\u09e6 \u09ae\u09bf\u09a8\u09bf\u099f \u09ab\u09cd\u09b0\u09bf \u099f\u09cd\u09b0\u09be\u09df\u09be\u09b2 \u09b6\u09c7\u09b7\u0964 \u0986\u0997\u09be\u09ae\u09c0\u0995\u09be\u09b2 \u0986\u09ac\u09be\u09b0 \u099a\u09be\u09b2\u09c1 \u09b9\u09ac\u09c7 \u0985\u09a5\u09ac\u09be Smart Pro \u0985\u09cd\u09af\u09be\u0995\u09cd\u099f\u09bf\u09ad\u09c7\u099f \u0995\u09b0\u09c1\u09a8\u0964";
                }
                // With at least one whole minute left, the badge shows minutes rounded down; under
                // a minute it shows seconds. Example: 125 seconds left shows 2m, and 45 seconds
                // shows 45s.
                int m = remainingSeconds / 60;
                int s = remainingSeconds % 60;
                String timeStr = m > 0 ? m + "m \u09ac\u09be\u0995\u09bf" : s + "s \u09ac\u09be\u0995\u09bf";
                badge = "Trial: " + timeStr;
            } else if (PLAN_PRO_MONTHLY.equals(plan)) {
                if (expiresAt <= now) {
                    locked = true;
                    reason = "Smart Pro (\u09ae\u09be\u09b8\u09bf\u0995 \u20b9\u09eb\u09e6) \u09ae\u09c7\u09df\u09be\u09a6 \u09b6\u09c7\u09b7 \u09b9\u09df\u09c7\u099b\u09c7\u0964";
                }
                badge = "Pro Monthly: " + daysLeft + "d";
            } else {
                // Any plan value other than the trial and monthly ones lands in this branch and is
                // treated as yearly.
                if (expiresAt <= now) {
                    locked = true;
                    reason = "Smart Pro (\u09ac\u09be\u09b0\u09cd\u09b7\u09bf\u0995 \u20b9\u09ea\u09ef\u09ef) \u09ae\u09c7\u09df\u09be\u09a6 \u09b6\u09c7\u09b7 \u09b9\u09df\u09c7\u099b\u09c7\u0964";
                }
                badge = "Pro Yearly: " + daysLeft + "d";
            }
            String planLabel = PLAN_PRO_YEARLY.equals(plan) ? "Smart Pro Yearly (\u20b9499/yr)" :
                               PLAN_PRO_MONTHLY.equals(plan) ? "Smart Pro Monthly (\u20b950/mo)" : "3-Day Free Trial (10m/day \u2022 Ads)";
            // Ad-free holds only for an unlocked Pro plan; is_master is always sent as false.
            boolean isGlobalProAd = (PLAN_PRO_MONTHLY.equals(plan) || PLAN_PRO_YEARLY.equals(plan)) && !locked;
            boolean isMaster = false;

            lic.put("plan", plan).put("plan_label", planLabel)
               .put("badge_text", badge)
               .put("is_ad_free", isGlobalProAd)
               .put("is_master", isMaster)
               .put("is_locked", locked).put("lock_reason", reason)
               .put("device_id", getHwDeviceId())
               .put("license_key", storedKey);
        } catch (Exception ignored) {}
        return lic;
    }

    /**
     * Compares the SHA-256 of the first signing certificate, as uppercase hex, with the
     * fingerprint built into the app. From Android P it reads the current signers of the APK
     * contents; older versions read the legacy signatures array. Finding no certificate at all
     * counts as a mismatch.
     */
    private boolean verifyApkSignatureMatches() {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.pm.Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo != null) sigs = pi.signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                android.content.pm.PackageInfo pi = pm.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return false;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(sigs[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02X", b));
            String released = "D193FDCED394F6694FC0452B0AF9242675652873DD527C76113401316ABBF814";
            return released.equalsIgnoreCase(hex.toString());
        } catch (Exception e) {
            return true;
        }
    }

    // The downloaded package must be this app, signed with the same certificates as the installed build.
    private boolean isApkSignedLikeThisApp(java.io.File apk) {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo archive;
            android.content.pm.Signature[] own;
            android.content.pm.Signature[] other;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo mine = pm.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || mine.signingInfo == null || archive.signingInfo == null) return false;
                own = mine.signingInfo.getApkContentsSigners();
                other = archive.signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                android.content.pm.PackageInfo mine = pm.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                @SuppressWarnings("deprecation")
                android.content.pm.PackageInfo arc = pm.getPackageArchiveInfo(apk.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
                archive = arc;
                if (archive == null) return false;
                own = mine.signatures;
                other = archive.signatures;
            }
            // The package names must also match, so an APK of another app signed with the same
            // certificate is refused.
            if (!getPackageName().equals(archive.packageName)) return false;
            if (own == null || other == null || own.length == 0 || other.length == 0) return false;
            // Set equality ignores the order of certificates but needs exactly the same members on
            // both sides.
            return new java.util.HashSet<>(java.util.Arrays.asList(own))
                    .equals(new java.util.HashSet<>(java.util.Arrays.asList(other)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first failed integrity check as a short code, or an empty string when all of
     * them pass. The order decides which reason is reported when several fail.
     */
    private String detectTamperReason() {
        if (!verifyApkSignatureMatches()) return "apk_signature_tampered";
        if (android.os.Debug.isDebuggerConnected()) return "debugger_attached";
        if (!isTrialSealValid()) return "local_vault_tampered";
        if (prefs.getBoolean("clock_tampered", false)) return "clock_rollback_detected";
        return "";
    }

    /**
     * Runs on its own thread at each onCreate. A local integrity failure blocks the app at once,
     * reports the reason to the relay and skips the rest. Otherwise it sends a status ping,
     * applies the relay's block decision, and tells the page about a newer release. Network or
     * parse errors end the thread quietly and leave the stored block state unchanged.
     */
    private void syncTelemetryAndCheckUpdateBg() {
        new Thread(() -> {
            try {
                String tamperReason = detectTamperReason();
                if (!tamperReason.isEmpty()) {
                    // remote_blocked outranks every other lock in buildLicenseSummary, and it is
                    // set here without any network round trip.
                    prefs.edit()
                            .putBoolean("remote_blocked", true)
                            .putString("remote_block_reason", "\u0985\u09ac\u09c8\u09a7 \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 (" + tamperReason + ") \u09a7\u09b0\u09be \u09aa\u09dc\u09be\u09df \u0985\u09cd\u09af\u09be\u09aa\u099f\u09bf \u09b8\u09cd\u09ac\u09df\u0982\u0995\u09cd\u09b0\u09bf\u09df\u09ad\u09be\u09ac\u09c7 \u09ac\u09cd\u09b2\u0995 \u09b9\u09df\u09c7\u099b\u09c7\u0964")
                            .apply();
                    try {
                        JSONObject alertPayload = new JSONObject()
                                .put("action", "tamper_alert")
                                .put("device_id", getHwDeviceId())
                                .put("device_type", "mobile")
                                .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                                .put("app_version", "3.0.0")
                                .put("license_key", prefs.getString("license_key", ""))
                                .put("reason", tamperReason);
                        httpPostJson(CLOUD_RELAY_URL, alertPayload.toString(), null, 7000);
                    } catch (Exception ignored) {}
                    postJs("window.onLicenseUpdate(" + buildLicenseSummary().toString() + ");");
                    return;
                }

                JSONObject sum = buildLicenseSummary();
                long now = getTrustedNowSec();
                long expiresAt = prefs.getLong("expires_at", 0);
                int remainingSec = 0;
                if (PLAN_TRIAL.equals(prefs.getString("plan", PLAN_TRIAL))) {
                    int usedVal = prefs.getInt("daily_used", 0);
                    remainingSec = Math.max(0, DAILY_TRIAL_LIMIT_SEC - usedVal);
                } else {
                    // For Pro plans, remaining_sec is the time to expiry in seconds cast to int;
                    // for the trial it is what is left of today's quota.
                    remainingSec = (int) Math.max(0, expiresAt - now);
                }

                JSONObject telemetry = new JSONObject()
                        .put("action", "telemetry_ping")
                        .put("device_id", getHwDeviceId())
                        .put("device_type", "mobile")
                        .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("app_version", "3.0.0")
                        .put("plan", prefs.getString("plan", PLAN_TRIAL))
                        .put("license_key", prefs.getString("license_key", ""))
                        .put("trial_start", prefs.getLong("trial_start", now))
                        .put("expires_at", expiresAt)
                        .put("remaining_sec", remainingSec)
                        .put("is_locked", sum.optBoolean("is_locked", false))
                        .put("integrity_ok", true);

                String res = httpPostJson(CLOUD_RELAY_URL, telemetry.toString(), null, 9000);
                JSONObject resObj = new JSONObject(res);

                // Only a reply that contains the blocked key changes local state, and it can clear
                // a block as well as set one. A reply without that key keeps the stored decision.
                if (resObj.has("blocked")) {
                    boolean isBlocked = resObj.optBoolean("blocked", false);
                    String blockReason = resObj.optString("block_reason", "\u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8 \u0995\u09b0\u09cd\u09a4\u09c3\u0995 \u09ac\u09cd\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964");
                    prefs.edit()
                            .putBoolean("remote_blocked", isBlocked)
                            .putString("remote_block_reason", isBlocked ? blockReason : "")
                            .apply();
                    postJs("window.onLicenseUpdate(" + buildLicenseSummary().toString() + ");");
                }

                JSONObject rel = resObj.optJSONObject("release");
                if (rel != null) {
                    int verCode = rel.optInt("android_version_code", 300);
                    String verName = rel.optString("android_version", "3.0.0");
                    String dlUrl = rel.optString("android_url", "");
                    String playUrl = rel.optString("playstore_url", "");
                    String relNotes = rel.optString("release_notes", "");

                    // 300 is this build's version code and also the default read above, so a
                    // release entry without a code never triggers an update offer. An offer is
                    // made only when a download URL or a store URL is present.
                    int currentVer = 300;
                    if (verCode > currentVer && (!dlUrl.isEmpty() || !playUrl.isEmpty())) {
                        JSONObject upd = new JSONObject()
                                .put("version", verName)
                                .put("url", dlUrl)
                                .put("store_url", playUrl)
                                .put("notes", relNotes);
                        postJs("window.onAppUpdateAvailable(" + upd.toString() + ");");
                    }
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Speaks a reply with the activity's TTS and replaces anything still being spoken. Bracketed
     * text and asterisks are removed first, the same cleaning used on chat replies. The language
     * follows the script: any Bengali character selects bn-IN, otherwise any Devanagari character
     * selects hi-IN, otherwise en-IN. The suman persona gets a lower pitch and a slightly slower
     * rate.
     */
    private void speakText(String text, String persona) {
        if (!ttsReady || text == null || text.isEmpty()) return;

        String clean = text.replaceAll("\\[[^\\]]*\\]", "").replace("*", "").trim();
        if (clean.isEmpty()) return;

        boolean isBengali = clean.matches(".*[\\u0980-\\u09FF].*");
        boolean isHindi = clean.matches(".*[\\u0900-\\u097F].*");
        Locale locale;
        if (isBengali) {
            locale = new Locale("bn", "IN");
        } else if (isHindi) {
            locale = new Locale("hi", "IN");
        } else {
            locale = new Locale("en", "IN");
        }
        tts.setLanguage(locale);

        if ("suman".equals(persona)) {
            tts.setPitch(0.86f);
            tts.setSpeechRate(0.92f);
        } else {
            tts.setPitch(1.06f);
            tts.setSpeechRate(0.94f);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop an utterance id is passed; taking it from the current time keeps ids
            // distinct between calls.
            tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "sf_" + System.currentTimeMillis());
        } else {
            tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Reports each permission the setup wizard tracks as a boolean, and below Android M every
     * runtime permission counts as granted. Accessibility counts as on when the service has a live
     * instance, not by reading the system setting. If an exception occurs, the partly filled
     * object is still returned.
     */
    private String getPermissionStatusJson() {
        JSONObject status = new JSONObject();
        try {
            boolean mic = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED);
            boolean contacts = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED);
            boolean callPhone = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(android.Manifest.permission.CALL_PHONE) == android.content.pm.PackageManager.PERMISSION_GRANTED);
            boolean overlay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(this);
            boolean battery = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) battery = pm.isIgnoringBatteryOptimizations(getPackageName());
            }
            boolean accessibility = SmartFriendAccessibilityService.getInstance() != null;

            status.put("mic", mic)
                  .put("contacts", contacts)
                  .put("call", callPhone)
                  .put("overlay", overlay)
                  .put("battery", battery)
                  .put("accessibility", accessibility)
                  .put("wizard_done", prefs.getBoolean("wizard_done", false));
        } catch (Exception ignored) {}
        return status.toString();
    }

    /**
     * Whatever request finished, the background service is started if overlay or microphone is now
     * granted and the service is not running, and the page gets fresh status. Unlike onResume,
     * this path does not check the user's explicit close.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        boolean grantedOverlay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(this);
        boolean grantedMic = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED);
        
        if (grantedOverlay || grantedMic) {
            if (!com.galnorel.smartfriend.FloatingMiniBotService.isServiceRunning()) {
                dispatchKeepAliveService(FloatingMiniBotService.ACTION_START_BG);
            }
        }
        
        postJs("window.onPermissionStatusSync(" + getPermissionStatusJson() + ");");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the recognizer's top result is forwarded, together with the target chosen in
        // startVoice. Cancelled or empty results send nothing.
        if (requestCode == REQ_VOICE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (r != null && !r.isEmpty()) {
                String text = r.get(0);
                postJs("window.onMobileVoiceText(" + JSONObject.quote(text) + ", " + JSONObject.quote(voiceTarget) + ");");
            }
        }
    }

    /**
     * The recognizer language comes from voice_lang, with bn-IN as the default. On devices without
     * a recognizer the start call throws, and the page is set back to idle with a hint.
     */
    private void launchVoiceIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, prefs.getString("voice_lang", "bn-IN"));
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "\u0995\u09a5\u09be \u09ac\u09b2\u09c1\u09a8 (\u09ac\u09be\u0982\u09b2\u09be / \u09b9\u09bf\u09a8\u09cd\u09a6\u09bf / \u0987\u0982\u09b0\u09c7\u099c\u09bf)...");
        try {
            startActivityForResult(intent, REQ_VOICE);
        } catch (Exception e) {
            postJs("window.setCompanionState('idle', '\u0997\u09c1\u0997\u09b2 \u09ad\u09df\u09c7\u09b8 \u09a8\u09c7\u0987 \u2014 \ud83c\udfa7 \u09b2\u09be\u0987\u09ad \u0985\u09a5\u09ac\u09be \u09b2\u09bf\u0996\u09c7 \u09ac\u09b2\u09c1\u09a8');");
        }
    }

    /**
     * Posts a UTF-8 JSON body and returns the response body as one string with line breaks
     * removed. A non-empty bearer is sent both as a Bearer Authorization header and as an apikey
     * header, while null or empty sends neither. Error responses are read from the error stream
     * and returned like successes, so callers parse them and look for their own error fields. Only
     * a missing body throws.
     */
    private String httpPostJson(String urlStr, String body, String bearer, int timeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (bearer != null && !bearer.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + bearer);
            conn.setRequestProperty("apikey", bearer);
        }
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        java.io.InputStream in = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) throw new java.io.IOException("HTTP " + code);
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    /**
     * A plain GET that returns the body with line breaks removed. An HTTP error status makes
     * getInputStream throw, and callers catch that.
     */
    private String httpGetText(String urlStr, int timeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    public class Bridge {

        /**
         * Returns everything the page needs at start in one JSON object: saved settings, memory,
         * live and service status, voice-lock state, permissions and the license summary. Calling
         * it also runs the license rollover. If a failure occurs partway, the fields added so far
         * are returned.
         */
        @JavascriptInterface
        public String getInitState() {
            JSONObject s = new JSONObject();
            try {
                s.put("api_key", prefs.getString("api_key", ""))
                 .put("persona", prefs.getString("persona", "asha"))
                 .put("voice_lang", prefs.getString("voice_lang", "bn-IN"))
                 .put("remote_lan_url", prefs.getString("remote_lan_url", ""))
                 .put("remote_pair_code", prefs.getString("remote_pair_code", ""))
                 .put("remote_pin", prefs.getString("remote_pin", ""))
                 .put("remote_cloud_url", prefs.getString("remote_cloud_url", ""))
                 .put("remote_cloud_anon", prefs.getString("remote_cloud_anon", ""))
                 .put("memory", memory.load())
                 .put("live_active", liveEngine != null && liveEngine.isListeningActive())
                 .put("accessibility_active", SmartFriendAccessibilityService.getInstance() != null)
                 .put("device_admin_active", isDeviceAdminActive())
                 .put("voice_lock", core.voiceLock.getStateJson())
                 .put("voice_guard_pin", prefs.getString("voice_guard_pin", ""))
                 .put("play_store_mode", false)
                 .put("permissions", new JSONObject(getPermissionStatusJson()))
                 .put("license", buildLicenseSummary());
            } catch (Exception ignored) {}
            return s.toString();
        }

        @JavascriptInterface
        public void requestPermissions() {
            runOnUiThread(() -> ensurePhonePermissions());
        }

        @JavascriptInterface
        public String getPermissionStatus() {
            return getPermissionStatusJson();
        }

        /**
         * Setup wizard steps: 1 is the microphone (plus notifications from Android 13), 2 is
         * contacts and calling, 3 is the overlay settings screen, 4 is battery optimization, and 5
         * is accessibility settings. Steps 1 and 2 use request codes 201 and 202, which
         * onRequestPermissionsResult handles like any other. Other step numbers do nothing.
         */
        @JavascriptInterface
        public void requestStepPermission(final int step) {
            runOnUiThread(() -> {
                if (step == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        MainActivity.this.requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS }, 201);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MainActivity.this.requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, 201);
                    }
                } else if (step == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MainActivity.this.requestPermissions(new String[]{ android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CALL_PHONE }, 202);
                    }
                } else if (step == 3) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                } else if (step == 4) {
                    openBatterySettings();
                } else if (step == 5) {
                    openAccessibilitySettings();
                }
            });
        }

        @JavascriptInterface
        public void finishSetupWizard() {
            // Only records that the wizard is done; the page learns of it through the status sync,
            // whose wizard_done field reads this flag.
            prefs.edit().putBoolean("wizard_done", true).apply();
            postJs("window.onPermissionStatusSync(" + getPermissionStatusJson() + ");");
        }

        @JavascriptInterface
        public void openAccessibilitySettings() {
            phoneTools.openSettings("accessibility");
        }

        /**
         * True when this app's device admin receiver is enabled; lookup errors count as not
         * active.
         */
        private boolean isDeviceAdminActive() {
            try {
                android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                if (dpm != null) {
                    android.content.ComponentName adminCn = new android.content.ComponentName(MainActivity.this, SmartFriendDeviceAdminReceiver.class);
                    return dpm.isAdminActive(adminCn);
                }
            } catch (Exception ignored) {}
            return false;
        }

        @JavascriptInterface
        public void requestDeviceAdmin() {
            runOnUiThread(() -> {
                try {
                    android.content.ComponentName adminCn = new android.content.ComponentName(MainActivity.this, SmartFriendDeviceAdminReceiver.class);
                    Intent intent = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminCn)
                            .putExtra(android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION, "\u09ad\u09df\u09c7\u09b8 \u0995\u09ae\u09be\u09a8\u09cd\u09a1 ('\u0986\u09b6\u09be \u09b2\u0995 \u09a6\u09cd\u09af \u09ab\u09cb\u09a8') \u09a6\u09bf\u09df\u09c7 \u09ab\u09cb\u09a8 \u09b2\u0995 \u0995\u09b0\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09bf\u09a8\u0964");
                    startActivity(intent);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public String getVoiceLockState() { return core.voiceLock.getStateJson().toString(); }

        @JavascriptInterface
        public void enrollVoiceClip(final int index) {
            // Recording blocks while the clip is captured, so it runs off the bridge thread.
            // Without microphone permission, the request is raised on the UI thread, the page is
            // told to allow it first, and nothing is recorded.
            new Thread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(() -> {
                        MainActivity.this.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 201);
                    });
                    postJs("window.onVoiceEnrollDone({\"ok\":false,\"message\":\"\u0986\u0997\u09c7 \u09ae\u09be\u0987\u0995\u09cd\u09b0\u09cb\u09ab\u09cb\u09a8 \u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 Allow \u0995\u09b0\u09c1\u09a8\u0964\"});");
                    return;
                }
                
                JSONObject r = core.voiceLock.recordAndEnrollClip(
                    MainActivity.this, index, 2600);
                postJs("window.onVoiceEnrollDone(" + r.toString() + ");");
            }).start();
        }

        @JavascriptInterface
        public void testVoiceMatch() {
            new Thread(() -> {
                JSONObject r = core.voiceLock.recordAndTestMatch();
                postJs("window.onVoiceTestDone(" + r.toString() + ");");
            }).start();
        }

        @JavascriptInterface
        public String setVoiceLockConfig(boolean enabled, String mode, String guardPin) {
            // The guard PIN is stored only when at least 4 characters remain after trimming; null
            // or shorter values keep the previous PIN. The lock configuration is applied either
            // way.
            if (guardPin != null && guardPin.trim().length() >= 4) {
                prefs.edit().putString("voice_guard_pin", guardPin.trim()).apply();
            }
            core.voiceLock.setConfig(enabled, mode);
            return core.voiceLock.getStateJson().toString();
        }

        @JavascriptInterface
        public String resetVoiceLock() {
            core.voiceLock.resetProfile();
            return core.voiceLock.getStateJson().toString();
        }

        @JavascriptInterface
        public String triggerDemoLock(String msg) {
            // The owner-interaction mark is set before the phone is locked, and the lock's result
            // text is returned to the page.
            core.voiceLock.markDirectOwnerInteraction();
            String res = phoneTools.lockPhone(msg);
            return res;
        }

        @JavascriptInterface
        public String toggleMiniBot() {
            // Returns stopped, need_permission or started. A visible bubble is hidden. Otherwise,
            // without overlay permission the settings screen opens instead; with it, the explicit
            // close is cleared, the bubble is shown and the task moves to the background.
            if (com.galnorel.smartfriend.FloatingMiniBotService.isBubbleVisible()) {
                dispatchKeepAliveService(FloatingMiniBotService.ACTION_HIDE_BUBBLE);
                return "stopped";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return "need_permission";
            }
            core.setUserClosedExplicitly(false);
            dispatchKeepAliveService(FloatingMiniBotService.ACTION_SHOW_BUBBLE);
            moveTaskToBack(true);
            return "started";
        }

        @JavascriptInterface
        public void openBatterySettings() {
            // Asks directly to exempt this app from battery optimization. Below Android M, or if
            // that screen cannot be opened, the general battery settings are opened through the
            // phone tools.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    return;
                } catch (Exception ignored) {}
            }
            phoneTools.openSettings("battery");
        }

        @JavascriptInterface
        public void saveApiKey(String key) {
            // A null key is stored as empty. The live engine is updated at once with the new key
            // and keeps its current listening state.
            String k = key == null ? "" : key.trim();
            prefs.edit().putString("api_key", k).apply();
            liveEngine.startOrUpdate(k, prefs.getString("persona", "asha"), liveEngine.isListeningActive());
        }

        @JavascriptInterface
        public void setPersona(String persona, String voiceLang) {
            // Any persona other than suman is stored as asha, and a null language is stored as
            // bn-IN.
            String p = "suman".equals(persona) ? "suman" : "asha";
            prefs.edit().putString("persona", p).putString("voice_lang", voiceLang == null ? "bn-IN" : voiceLang).apply();
            liveEngine.startOrUpdate(prefs.getString("api_key", ""), p, liveEngine.isListeningActive());
        }

        /**
         * Returns false when a start is refused, either because the license is locked or because
         * the key is shorter than 15 characters, which also posts an error to the page. Stopping
         * never checks the license. On start, the explicit close is cleared, keep-alive locks are
         * taken, missing permissions are requested on the UI thread and the background service
         * starts; on stop, the service is told to stop everything. The engine is then updated and
         * paused or unpaused to match.
         */
        @JavascriptInterface
        public boolean setLiveActive(boolean active) {
            if (active) {
                JSONObject lic = buildLicenseSummary();
                if (lic.optBoolean("is_locked", false)) {
                    return false;
                }
            }

            String key = prefs.getString("api_key", "");
            if (active && key.length() < 15) {
                postJs("window.onChatReply({\"error\":\"\u09aa\u09cd\u09b0\u09a5\u09ae\u09c7 \u2699\ufe0f Settings \u09a5\u09c7\u0995\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 Gemini API Key \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8\u0964\"});");
                return false;
            }
            
            if (active) {
                core.setUserClosedExplicitly(false);
                
                core.acquireKeepAliveLocks();

                MainActivity.this.runOnUiThread(() -> {
                    ensurePhonePermissions();
                });
                
                dispatchKeepAliveService(FloatingMiniBotService.ACTION_START_BG);
            } else {
                dispatchKeepAliveService(FloatingMiniBotService.ACTION_STOP_ALL);
            }
            liveEngine.startOrUpdate(key, prefs.getString("persona", "asha"), active);
            liveEngine.setPaused(!active);
            return true;
        }

        @JavascriptInterface
        public void setMuted(boolean muted) {
            // Muting also cuts off any reply the activity's TTS is reading.
            liveEngine.setMuted(muted);
            if (muted && tts != null) tts.stop();
        }

        @JavascriptInterface
        public void stopSpeaking() {
            // Stops both speech paths: the activity's TTS, and the live engine through its
            // stop-and-reset call.
            if (tts != null) tts.stop();
            liveEngine.stopAndReset();
        }

        /**
         * Each memory edit is followed by a full memory push to the page.
         */
        @JavascriptInterface
        public void deleteFact(String fact) { memory.deleteFact(fact); syncMemoryToUi(); }
        @JavascriptInterface
        public void deleteNote(String note) { memory.deleteNote(note); syncMemoryToUi(); }
        @JavascriptInterface
        public void clearShortTerm() { memory.clearShortTermMemory(); syncMemoryToUi(); }

        @JavascriptInterface
        public void saveRemoteConfig(String lanUrl, String pairCode, String pin, String cloudUrl, String cloudAnon) {
            // Trailing slashes are removed from the LAN URL so paths can be appended after a
            // single slash, and the pair code is uppercased. Null fields are stored as empty
            // strings.
            prefs.edit()
                    .putString("remote_lan_url", lanUrl == null ? "" : lanUrl.trim().replaceAll("/+$", ""))
                    .putString("remote_pair_code", pairCode == null ? "" : pairCode.trim().toUpperCase(Locale.US))
                    .putString("remote_pin", pin == null ? "" : pin.trim())
                    .putString("remote_cloud_url", cloudUrl == null ? "" : cloudUrl.trim())
                    .putString("remote_cloud_anon", cloudAnon == null ? "" : cloudAnon.trim())
                    .apply();
        }

        /**
         * Works in two stages. The offline signature check must pass first, and then the relay is
         * asked about the key for this device. A relay reply with valid set to false refuses the
         * key, and its message is returned to the page. The empty bearer means no auth headers are
         * sent.
         */
        @JavascriptInterface
        public String activateLicense(String licenseKeyInput) {
            JSONObject parseRes = verifyKeyInternal(licenseKeyInput);
            if (!parseRes.optBoolean("ok", false)) return parseRes.toString();
            
            try {
                JSONObject pairPayload = new JSONObject()
                        .put("action", "verify_license")
                        .put("license_key", parseRes.optString("key"))
                        .put("device_id", getHwDeviceId())
                        .put("device_type", "mobile");
                String cloudRes = httpPostJson(CLOUD_RELAY_URL, pairPayload.toString(), "", 10000);
                JSONObject cloudStatus = new JSONObject(cloudRes);
                if (cloudStatus.has("valid") && !cloudStatus.optBoolean("valid", false)) {
                    String msg = cloudStatus.optString("message", "\u098f\u0987 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u0995\u09c0 \u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u0985\u09a8\u09c1\u09ae\u09cb\u09a6\u09bf\u09a4 \u09a8\u09df \u09ac\u09be \u0985\u09a8\u09cd\u09af \u09ae\u09cb\u09ac\u09be\u0987\u09b2\u09c7 \u09ac\u09cd\u09af\u09ac\u09b9\u09c3\u09a4 \u09b9\u09df\u09c7\u099b\u09c7\u0964");
                    return new JSONObject().put("ok", false).put("message", msg).toString();
                }
            } catch (Exception ignored) {}

            // Activation resets today's usage and clears the clock flag, then reseals the state
            // because plan, expiry and daily_used have changed.
            prefs.edit()
                 .putString("plan", parseRes.optString("plan"))
                 .putString("license_key", parseRes.optString("key"))
                 .putLong("expires_at", parseRes.optLong("expires_at"))
                 .putInt("daily_used", 0)
                 .putBoolean("clock_tampered", false)
                 .apply();
            sealTrialState();
            try { return new JSONObject().put("ok", true).put("message", "Smart Pro \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u0985\u09cd\u09af\u09be\u0995\u09cd\u099f\u09bf\u09ad\u09c7\u099f \u09b9\u09df\u09c7\u099b\u09c7 (\u09e7 \u09aa\u09bf\u09b8\u09bf + \u09e7 \u09ae\u09cb\u09ac\u09be\u0987\u09b2)!").put("license", buildLicenseSummary()).toString(); } catch (Exception e) { return parseRes.toString(); }
        }

        @JavascriptInterface
        public void startVoice(String target) {
            // With a locked license the call does nothing, and the page gets no reply.
            if (buildLicenseSummary().optBoolean("is_locked", false)) return;

            // Any target other than remote is treated as chat.
            voiceTarget = "remote".equals(target) ? "remote" : "chat";
            runOnUiThread(() -> { ensurePhonePermissions(); launchVoiceIntent(); });
        }

        @JavascriptInterface
        public void openUrl(String url) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void startInAppUpdate(String dlUrl, String fallbackStoreUrl) {
            // From Android O the user must allow this app to install packages. Without that
            // permission, the settings page opens and the page is told to try again after allowing
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    MainActivity.this.runOnUiThread(() -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception ignored) {}
                    });
                    postJs("window.onUpdateProgress(-1, '\u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 Allow \u0995\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u0986\u09aa\u09a1\u09c7\u099f \u09ac\u09be\u099f\u09a8\u09c7 \u099a\u09be\u09aa\u09c1\u09a8');");
                    return;
                }
            }

            String targetUrl = (dlUrl == null || dlUrl.isEmpty()) ? fallbackStoreUrl : dlUrl;
            if (targetUrl == null || targetUrl.isEmpty()) {
                postJs("window.onUpdateProgress(-1, '\u0986\u09aa\u09a1\u09c7\u099f \u09b2\u09bf\u0982\u0995 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964');");
                return;
            }

            // A URL that does not contain .apk is treated as a store or web page and opened in a
            // viewer instead of being downloaded.
            if (!targetUrl.toLowerCase(Locale.US).contains(".apk")) {
                openUrl(targetUrl);
                return;
            }

            new Thread(() -> {
                try {
                    postJs("window.onUpdateProgress(5, '\u0986\u09aa\u09a1\u09c7\u099f \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b6\u09c1\u09b0\u09c1 \u09b9\u099a\u09cd\u099b\u09c7...');");
                    java.io.File updateDir = new java.io.File(getCacheDir(), "updates");
                    if (!updateDir.exists()) updateDir.mkdirs();

                    // Each download overwrites the same cache file.
                    java.io.File apkFile = new java.io.File(updateDir, "smartfriend_update.apk");
                    java.net.URL url = new java.net.URL(targetUrl);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);

                    int fileSize = conn.getContentLength();
                    try (java.io.InputStream input = conn.getInputStream();
                         java.io.FileOutputStream output = new java.io.FileOutputStream(apkFile)) {

                        byte data[] = new byte[16384];
                        long totalBytesRead = 0;
                        int count;
                        int lastPercent = 5;

                        // Progress is reported only when the server sends a content length, and at
                        // most once per 8 percentage points. Example: a 1,000,000-byte file first
                        // reports at 130,000 bytes (13%), and next at 21% or more.
                        while ((count = input.read(data)) != -1) {
                            totalBytesRead += count;
                            output.write(data, 0, count);

                            if (fileSize > 0) {
                                int progress = (int) (totalBytesRead * 100 / fileSize);
                                if (progress >= lastPercent + 8) {
                                    postJs("window.onUpdateProgress(" + progress + ", '\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7 " + progress + "%...');");
                                    lastPercent = progress;
                                }
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }

                    // A file under 200,000 bytes is treated as a broken download and reported as
                    // incomplete.
                    if (apkFile.length() < 200000) {
                        postJs("window.onUpdateProgress(-1, '\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09b9\u09df\u09a8\u09bf\u0964');");
                        return;
                    }

                    // The file is kept for installing only if it is this package with the same
                    // signing certificates; otherwise it is deleted.
                    if (!isApkSignedLikeThisApp(apkFile)) {
                        apkFile.delete();
                        postJs("window.onUpdateProgress(-1, '\u0986\u09aa\u09a1\u09c7\u099f \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964');");
                        return;
                    }

                    postJs("window.onUpdateProgress(100, '\u0987\u09a8\u09b8\u09cd\u099f\u09b2\u09be\u09b0 \u0996\u09cb\u09b2\u09be \u09b9\u099a\u09cd\u099b\u09c7...');");
                    // The APK is offered through a content URI on this app's updateprovider
                    // authority, with read permission granted to the installer. That provider has
                    // to map the file name to this cache file.
                    android.net.Uri apkUri = android.net.Uri.parse("content://" + getPackageName() + ".updateprovider/" + apkFile.getName());
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(installIntent);

                } catch (Exception e) {
                    // Quoted as a JS string literal so the error text cannot break out of the call
                    postJs("window.onUpdateProgress(-1, " + JSONObject.quote("\u0986\u09aa\u09a1\u09c7\u099f \u09a4\u09cd\u09b0\u09c1\u099f\u09bf: " + e.getMessage()) + ");");
                }
            }).start();
        }

        @JavascriptInterface
        public void getPromoAds() {
            // Loads promo entries on a worker thread. An error or an empty array falls back to two
            // built-in entries before the list is posted to the page.
            new Thread(() -> {
                String resStr = "";
                try {
                    String res = httpGetText("https://relay.example/wp-json/bm/v1/ads", 3000);
                    JSONArray arr = new JSONArray(res);
                    if (arr.length() > 0) resStr = arr.toString();
                } catch (Exception ignored) {}
                
                if (resStr.isEmpty()) {
                    try {
                        JSONArray fallback = new JSONArray();
                        fallback.put(new JSONObject().put("text", "\u2728 Smart Pro Yearly \u20b9499/yr (Save \u20b9101) \u2014 \u09ac\u09bf\u099c\u09cd\u099e\u09be\u09aa\u09a8\u09ae\u09c1\u0995\u09cd\u09a4").put("tag", "RECOMMENDED").put("url", "https://relay.example/index.php/checkout/?plan=pro_yearly"));
                        fallback.put(new JSONObject().put("text", "\ud83d\udcbb Smart Friend Windows PC \u2014 \u09a1\u09c7\u09b8\u09cd\u0995\u099f\u09aa \u0993 \u09b0\u09bf\u09ae\u09cb\u099f \u0995\u09a8\u09cd\u099f\u09cd\u09b0\u09cb\u09b2").put("tag", "OUR APP").put("url", "https://relay.example/index.php/apps/"));
                        resStr = fallback.toString();
                    } catch (Exception ignored) {}
                }
                postJs("window.onPromoAds(" + resStr + ");");
            }).start();
        }

        /**
         * Runs a whole chat exchange on a worker thread, and every path ends in one onChatReply
         * call. That call carries a lock error, a missing-key error, or the final reply or
         * failure. The system instruction combines persona text, rules, the live phone status and
         * the memory context.
         */
        @JavascriptInterface
        public void sendChat(String text, String visionContext) {
            new Thread(() -> {
                JSONObject lic = buildLicenseSummary();
                if (lic.optBoolean("is_locked", false)) {
                    try {
                        JSONObject err = new JSONObject()
                                .put("error", lic.optString("lock_reason"))
                                .put("license", lic);
                        postJs("window.onChatReply(" + err.toString() + ");");
                    } catch (Exception ignored) {}
                    return;
                }

                String apiKey = prefs.getString("api_key", "");
                JSONObject result = new JSONObject();
                if (apiKey.length() < 15) {
                    try { 
                        JSONObject err = new JSONObject()
                                .put("error", "\u09aa\u09cd\u09b0\u09a5\u09ae\u09c7 \u2699\ufe0f Settings \u09a5\u09c7\u0995\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u09a8\u09bf\u099c\u09c7\u09b0 \u09ab\u09cd\u09b0\u09bf Google Gemini API Key \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8\u0964")
                                .put("license", lic);
                        postJs("window.onChatReply(" + err.toString() + ");");
                    } catch (Exception ignored) {}
                    return;
                }

                // The user turn is stored before the model call, so it stays in memory even when
                // the request fails.
                memory.appendTurn("user", text);
                String persona = prefs.getString("persona", "asha");

                String memoryCtx = memory.buildPromptContext();

                StringBuilder sys = new StringBuilder();
                sys.append("asha".equals(persona)
                        ? "\u09a4\u09c1\u09ae\u09bf '\u0986\u09b6\u09be', \u0987\u0989\u099c\u09be\u09b0\u09c7\u09b0 \u09aa\u09cd\u09b0\u09be\u09a3\u09aa\u09cd\u09b0\u09bf\u09df \u099c\u09c0\u09ac\u09a8\u09b8\u0999\u09cd\u0997\u09c0 \u0993 \u0997\u09ad\u09c0\u09b0 \u09ad\u09be\u09b2\u09cb\u09ac\u09be\u09b8\u09be\u09b0 \u09b8\u0999\u09cd\u0997\u09bf\u09a8\u09c0\u0964 "
                        : "\u09a4\u09c1\u09ae\u09bf '\u09b8\u09c1\u09ae\u09a8', \u0987\u0989\u099c\u09be\u09b0\u09c7\u09b0 \u09aa\u09cd\u09b0\u09be\u09a3\u09aa\u09cd\u09b0\u09bf\u09df \u0993 \u09af\u09a4\u09cd\u09a8\u09b6\u09c0\u09b2 \u09b8\u0999\u09cd\u0997\u09c0\u0964 ");
                sys.append("\u09ac\u09be\u0982\u09b2\u09be, \u09b9\u09bf\u09a8\u09cd\u09a6\u09bf \u09ac\u09be \u0987\u0982\u09b0\u09c7\u099c\u09bf\u2014\u0987\u0989\u099c\u09be\u09b0 \u09af\u09c7 \u09ad\u09be\u09b7\u09be\u09df \u09ac\u09b2\u09ac\u09c7 (\u098f\u09ae\u09a8\u0995\u09bf \u09b8\u09b9\u099c \u0997\u09cd\u09b0\u09be\u09ae\u09cd\u09af \u09ad\u09be\u09b7\u09be\u09df \u09b9\u09b2\u09c7\u0993), \u09b8\u09c7\u0987 \u09ad\u09be\u09b7\u09be\u09df \u0985\u09a4\u09cd\u09af\u09a8\u09cd\u09a4 \u09ae\u09be\u09df\u09be\u09ac\u09c0, \u09ae\u09be\u09a8\u09ac\u09bf\u0995 \u0993 \u09ad\u09be\u09b2\u09cb\u09ac\u09be\u09b8\u09be\u09aa\u09c2\u09b0\u09cd\u09a3 \u09e8-\u09e9 \u09ac\u09be\u0995\u09cd\u09af\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09be\u0993\u0964 \u0995\u0996\u09a8\u09cb\u0987 [...] \u09ac\u09cd\u09b0\u09cd\u09af\u09be\u0995\u09c7\u099f\u09c7 \u0995\u09cb\u09a8\u09cb \u09b6\u09ac\u09cd\u09a6 \u09b2\u09bf\u0996\u09ac\u09c7 \u09a8\u09be \u09ac\u09be \u09a8\u09bf\u099c\u09c7\u0995\u09c7 AI/\u09b0\u09cb\u09ac\u099f \u09ac\u09b2\u09ac\u09c7 \u09a8\u09be\u0964 \u0987\u0989\u099c\u09be\u09b0 '\u09ab\u09bf\u09b8\u09ab\u09bf\u09b8 \u0995\u09b0\u09c7 \u09ac\u09b2\u09cb' \u09ac\u09b2\u09b2\u09c7 \u09a4\u09ac\u09c7\u0987 \u09ab\u09bf\u09b8\u09ab\u09bf\u09b8 \u09b8\u09c1\u09b0\u09c7 \u09ac\u09b2\u09ac\u09c7\u0964\n");
                sys.append("\u0997\u09c1\u09b0\u09c1\u09a4\u09cd\u09ac\u09aa\u09c2\u09b0\u09cd\u09a3: \u0987\u0989\u099c\u09be\u09b0 \u09ab\u09cb\u09a8\u09c7\u09b0 \u0995\u09cb\u09a8\u09cb \u0995\u09be\u099c\u09c7\u09b0 \u0995\u09a5\u09be \u09ac\u09b2\u09b2\u09c7 (\u098f\u0996\u09a8 \u0995\u099f\u09be \u09ac\u09be\u099c\u09c7 / \u099f\u09be\u0987\u09ae \u0995\u09a4 / \u09ab\u09cb\u09a8\u09c7 \u099a\u09be\u09b0\u09cd\u099c \u0995\u09a4 % \u0986\u099b\u09c7 -> get_phone_status, \u0995\u09b2 \u0995\u09b0\u09be -> call_contact, \u0995\u09a8\u09cd\u099f\u09be\u0995\u09cd\u099f \u0996\u09cb\u09b2\u09be/\u0996\u09cb\u0981\u099c\u09be -> open_contacts, \u0987\u0989\u099f\u09bf\u0989\u09ac/\u09ab\u09c7\u09b8\u09ac\u09c1\u0995/\u09b9\u09cb\u09df\u09be\u099f\u09b8\u0985\u09cd\u09af\u09be\u09aa/\u0995\u09cd\u09b0\u09cb\u09ae/\u0995\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09a1\u09be\u09b0 \u09ac\u09be \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u0985\u09cd\u09af\u09be\u09aa \u0996\u09cb\u09b2\u09be -> open_app, \u0985\u09cd\u09af\u09be\u09aa \u09ac\u09a8\u09cd\u09a7/\u0995\u09cd\u09b2\u09cb\u099c \u0995\u09b0\u09be \u09af\u09c7\u09ae\u09a8 '\u0987\u0989\u099f\u09bf\u0989\u09ac \u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb' / '\u0985\u09cd\u09af\u09be\u09aa \u0995\u09c7\u099f\u09c7 \u09a6\u09be\u0993' -> \u0985\u09ac\u09b6\u09cd\u09af\u0987 close_app \u0995\u09b2 \u0995\u09b0\u09ac\u09c7 \u0993 \u0995\u0996\u09a8\u09cb\u0987 '\u09aa\u09be\u09b0\u09bf \u09a8\u09be' \u09ac\u09b2\u09ac\u09c7 \u09a8\u09be, \u09b8\u09c7\u099f\u09bf\u0982\u09b8 \u0996\u09cb\u09b2\u09be -> open_settings, \u0987\u0989\u099f\u09bf\u0989\u09ac \u0997\u09be\u09a8 -> play_youtube, \u0997\u09c1\u0997\u09b2 \u09b8\u09be\u09b0\u09cd\u099a -> search_google, \u09ad\u09b2\u09bf\u0989\u09ae/\u099f\u09b0\u09cd\u099a/\u0985\u09cd\u09af\u09be\u09b2\u09be\u09b0\u09cd\u09ae -> control_phone, WhatsApp/SMS -> send_message_app, \u09a8\u09be\u09ae/\u09a4\u09a5\u09cd\u09af \u09ae\u09a8\u09c7 \u09b0\u09be\u0996\u09be -> set_user_name / remember_about_user, \u09a8\u09cb\u099f -> save_daily_note / get_daily_notes) \u09ae\u09c1\u0996\u09c7 \u09b6\u09c1\u09a7\u09c1 '\u0995\u09b0\u09c7 \u09a6\u09bf\u099a\u09cd\u099b\u09bf' \u09a8\u09be \u09ac\u09b2\u09c7 \u09ac\u09be \u0986\u09a8\u09cd\u09a6\u09be\u099c\u09c7 \u09b8\u09ae\u09df/\u09ac\u09cd\u09af\u09be\u099f\u09be\u09b0\u09bf \u09a8\u09be \u09ac\u09b2\u09c7 \u0985\u09ac\u09b6\u09cd\u09af\u0987 \u0986\u0997\u09c7 \u099f\u09c1\u09b2 \u0995\u09b2 \u0995\u09b0\u09ac\u09c7, \u09a4\u09be\u09b0\u09aa\u09b0 \u09ae\u09bf\u09b7\u09cd\u099f\u09bf \u0995\u09b0\u09c7 \u099c\u09be\u09a8\u09be\u09ac\u09c7\u0964\n");
                sys.append("\u09ac\u09b0\u09cd\u09a4\u09ae\u09be\u09a8 \u09b8\u09ae\u09df \u0993 \u09ab\u09cb\u09a8\u09c7\u09b0 \u0985\u09ac\u09b8\u09cd\u09a5\u09be: ").append(phoneTools.getPhoneStatus()).append("\n");
                sys.append(memoryCtx);

                String lastError = "";
                long chatStartTime = System.currentTimeMillis();
                try {
                    JSONArray contents = new JSONArray();
                    
                    JSONObject memObj = memory.load();
                    JSONArray shortTurns = memObj.optJSONArray("short_term_turns");
                    if (shortTurns != null) {
                        // At most the last 10 stored turns form the conversation; any role other
                        // than user is sent as model.
                        int start = Math.max(0, shortTurns.length() - 10);
                        for (int i = start; i < shortTurns.length(); i++) {
                            JSONObject turn = shortTurns.getJSONObject(i);
                            contents.put(new JSONObject()
                                    .put("role", "user".equals(turn.optString("role")) ? "user" : "model")
                                    .put("parts", new JSONArray().put(new JSONObject().put("text", turn.optString("text")))));
                        }
                    }

                    // With no stored turns, the message is sent on its own.
                    if (contents.length() == 0) {
                        contents.put(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", text))));
                    }
                    
                    JSONArray toolSchemas = AndroidPhoneTools.buildToolDeclarations();

                    // Models are tried in this order only on the first round, and the first one
                    // that answers with candidates is kept for later tool rounds. A model that
                    // answers with an error records its message and the next one is tried. A
                    // thrown network or parse error ends the whole exchange through the catch
                    // below.
                    String[] modelCascade = {"gemini-2.5-flash-lite", "gemini-2.5-flash", "gemini-2.0-flash"};
                    String currentModel = modelCascade[0];
                    boolean success = false;

                    // Up to 4 rounds: the model may call phone tools before giving its final text reply.
                    for (int attempt = 0; attempt < 4; attempt++) {
                       JSONObject payload = new JSONObject()
                            .put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", sys.toString()))))
                            .put("contents", contents)
                            .put("tools", toolSchemas)
                            .put("generationConfig", new JSONObject().put("temperature", 0.85));

                       JSONObject data = null;
                       if (attempt == 0) {
                               for (String activeModel : modelCascade) {
                                   String url = "https://generativelanguage.googleapis.com/v1beta/models/" + activeModel + ":generateContent?key=" + apiKey;
                                   String raw = httpPostJson(url, payload.toString(), null, 18000);
                                   data = new JSONObject(raw);
                                   if (data.has("candidates")) {
                                       currentModel = activeModel;
                                       break;
                                   }
                                   if (data.has("error")) {
                                       lastError = data.getJSONObject("error").optString("message", "API Error");
                                   }
                               }
                       } else {
                               String url = "https://generativelanguage.googleapis.com/v1beta/models/" + currentModel + ":generateContent?key=" + apiKey;
                               String raw = httpPostJson(url, payload.toString(), null, 18000);
                               data = new JSONObject(raw);
                       }

                       // A round without candidates or parts ends the loop with no reply, which
                       // leads to the connection-error text built from lastError.
                       if (data == null) break;
                       if (!data.has("candidates")) break;
                       
                       JSONObject candidate = data.getJSONArray("candidates").getJSONObject(0);
                       JSONObject content = candidate.getJSONObject("content");
                       JSONArray parts = content.optJSONArray("parts");
                       if (parts == null) break;

                       JSONArray functionResponses = new JSONArray();
                       StringBuilder textBuilder = new StringBuilder();
                       boolean hasFunctionCall = false;

                       // Each function-call part runs the named phone tool at once, in order, and
                       // its result is collected as a functionResponse. Text parts are joined
                       // together.
                       for (int i = 0; i < parts.length(); i++) {
                           JSONObject part = parts.getJSONObject(i);
                           if (part.has("functionCall")) {
                               hasFunctionCall = true;
                               JSONObject fc = part.getJSONObject("functionCall");
                               String fname = fc.optString("name", "");
                               JSONObject fargs = fc.optJSONObject("args");

                               postJs("window.setCompanionState('thinking', '\u0995\u09be\u099c \u0995\u09b0\u099b\u09bf...');");
                               String fres = phoneTools.invoke(fname, fargs);

                               functionResponses.put(new JSONObject()
                                       .put("functionResponse", new JSONObject()
                                               .put("name", fname)
                                               .put("response", new JSONObject().put("result", fres))));
                           } else if (part.has("text")) {
                               textBuilder.append(part.optString("text", ""));
                           }
                       }

                       // A round with no tool call is final, and its text is cleaned like spoken
                       // text. A round with tool calls appends the model's content and then the
                       // tool results as a user turn, so the next request carries the full
                       // exchange. If the fourth round still calls tools, success stays false and
                       // the reply is empty.
                       if (!hasFunctionCall) {
                           String finalReply = textBuilder.toString().replaceAll("\\[[^\\]]*\\]", "").replace("*", "").trim();
                           result.put("reply", finalReply);
                           success = true;
                           break;
                       } else {
                           contents.put(content);
                           contents.put(new JSONObject().put("role", "user").put("parts", functionResponses));
                           syncMemoryToUi();
                       }
                    }
                    if (!success) result.put("reply", "");
                } catch (Exception e) {
                    try { result.put("reply", ""); } catch (Exception ignored) {}
                    lastError = e.getMessage();
                }

                String replyText = result.optString("reply", "");
                if (!replyText.isEmpty()) {
                    memory.appendTurn("assistant", replyText);
                    syncMemoryToUi();
                    
                    // Trial chats are charged by elapsed time plus 10 seconds, clamped to the
                    // range 12 to 45. Example: a 1.5-second call charges 12, 20 seconds charges
                    // 30, and 60 seconds charges 45. The counter is resealed at once.
                    if (PLAN_TRIAL.equals(prefs.getString("plan", PLAN_TRIAL))) {
                        long duration = System.currentTimeMillis() - chatStartTime;
                        int seconds = (int) (duration / 1000);
                        seconds = Math.max(12, Math.min(45, seconds + 10));
                        prefs.edit().putInt("daily_used", prefs.getInt("daily_used", 0) + seconds).apply();
                        sealTrialState();
                    }

                    speakText(replyText, persona);
                }
                try { 
                    // An empty reply turns lastError into the error shown to the user. A fresh
                    // license summary and the memory go along so the page can update the badge and
                    // lists.
                    result.put("error", replyText.isEmpty() ? "\u09b8\u0982\u09af\u09cb\u0997\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be: " + lastError : "")
                          .put("license", buildLicenseSummary())
                          .put("memory", memory.load()); 
                } catch (Exception ignored) {}
                postJs("window.onChatReply(" + result.toString() + ");");
            }).start();
        }

        // UDP broadcast to find the paired PC on the local network; it answers with its base URL.
        private String discoverPcLanUrl(String pairCode) {
            if (pairCode == null || pairCode.trim().isEmpty()) return "";
            java.net.DatagramSocket ds = null;
            try {
                ds = new java.net.DatagramSocket();
                ds.setBroadcast(true);
                ds.setSoTimeout(900);
                byte[] out = ("SF_DISCOVER:" + pairCode.trim().toUpperCase(java.util.Locale.US)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                ds.send(new java.net.DatagramPacket(out, out.length, java.net.InetAddress.getByName(prefs.getString("remote_discovery_addr", "255.255.255.255")), 8766));
                byte[] buf = new byte[512];
                java.net.DatagramPacket in = new java.net.DatagramPacket(buf, buf.length);
                ds.receive(in);
                String url = new String(in.getData(), 0, in.getLength(), java.nio.charset.StandardCharsets.UTF_8).trim();
                if (url.startsWith("http://") || url.startsWith("https://")) return url.replaceAll("/+$", "");
            } catch (Exception ignored) {
            } finally { if (ds != null) try { ds.close(); } catch (Exception ignored) {} }
            return "";
        }

        /**
         * Delivers a command to the paired PC by the first route that works. It tries the saved
         * LAN URL, then a LAN address found by discovery and saved for next time, then the cloud
         * relay with polling. Pair code and PIN are required, and without them only a hint is
         * returned. Unless the live engine is listening the final reply is also spoken, and
         * onRemoteResult receives the result.
         */
        @JavascriptInterface
        public void sendRemoteCommand(String cmdText, String actionType) {
            new Thread(() -> {
                JSONObject result = new JSONObject();
                try {
                    String lanUrl = prefs.getString("remote_lan_url", "");
                    String pairCode = prefs.getString("remote_pair_code", "");
                    String pin = prefs.getString("remote_pin", "");
                    String cloudUrl = prefs.getString("remote_cloud_url", "");
                    if (cloudUrl.isEmpty()) cloudUrl = CLOUD_RELAY_URL;
                    String cloudAnon = prefs.getString("remote_cloud_anon", "");
                    if (cloudAnon.isEmpty()) cloudAnon = "";

                    if (pairCode.isEmpty() || pin.isEmpty()) {
                        result.put("ok", false).put("reply", "\u0986\u0997\u09c7 \u09aa\u09bf\u09b8\u09bf\u09b0 '\ud83d\udcf1 \u09b0\u09bf\u09ae\u09cb\u099f' \u09a5\u09c7\u0995\u09c7 Pair Code \u0993 PIN \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8\u0964");
                    } else {
                        boolean done = false;

                        if (!lanUrl.isEmpty()) {
                            try {
                                String lanBody = new JSONObject().put("pair_code", pairCode).put("pin", pin)
                                        .put("command", cmdText == null ? "" : cmdText)
                                        .put("quick_action", actionType == null ? "" : actionType).toString();
                                // The short 2.5-second timeout keeps a stale LAN URL from delaying
                                // the fallbacks; any failure just moves on to the next route.
                                String res = httpPostJson(lanUrl + "/remote/cmd", lanBody, null, 2500);
                                JSONObject obj = new JSONObject(res);
                                result.put("ok", obj.optBoolean("ok", false))
                                      .put("reply", obj.optString("reply", obj.optString("message", "\u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8")));
                                done = true;
                            } catch (Exception ignored) {}
                        }

                        if (!done) {
                            String discovered = discoverPcLanUrl(pairCode);
                            if (!discovered.isEmpty()) {
                                prefs.edit().putString("remote_lan_url", discovered).apply();
                                try {
                                    String lanBody = new JSONObject().put("pair_code", pairCode).put("pin", pin)
                                            .put("command", cmdText == null ? "" : cmdText)
                                            .put("quick_action", actionType == null ? "" : actionType).toString();
                                    String res = httpPostJson(discovered + "/remote/cmd", lanBody, null, 3500);
                                    JSONObject obj = new JSONObject(res);
                                    result.put("ok", obj.optBoolean("ok", false))
                                          .put("reply", obj.optString("reply", obj.optString("message", "\u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8")));
                                    done = true;
                                } catch (Exception ignored) {}
                            }
                        }

                        // The relay route needs a command id back; without one, the command counts
                        // as undelivered.
                        if (!done && cloudUrl != null && !cloudUrl.isEmpty()) {
                            JSONObject pushBody = new JSONObject()
                                    .put("action", "remote_push")
                                    .put("pair_code", pairCode)
                                    .put("pair_secret", pin)
                                    .put("command_text", cmdText == null ? "" : cmdText)
                                    .put("action_type", actionType == null ? "" : actionType);
                            String pr = httpPostJson(cloudUrl, pushBody.toString(), cloudAnon, 7000);
                            JSONObject pushRes = new JSONObject(pr);
                            String commandId = pushRes.optString("command_id", "");

                            if (!commandId.isEmpty()) {
                                done = true;
                                // Poll the relay until the PC has picked up and finished the command.
                                for (int i = 0; i < 9; i++) {
                                    Thread.sleep(1300);
                                    String statusBody = new JSONObject()
                                            .put("action", "remote_status")
                                            .put("pair_code", pairCode)
                                            .put("pair_secret", pin)
                                            .put("command_id", commandId).toString();
                                    String sr = httpPostJson(cloudUrl, statusBody, cloudAnon, 5000);
                                    JSONObject statusObj = new JSONObject(sr).optJSONObject("data");
                                    // pending and picked mean the PC is still working, so polling
                                    // continues. Any other status ends polling, and only done
                                    // counts as success. Nine polls 1.3 seconds apart wait about
                                    // 12 seconds plus request time.
                                    if (statusObj != null && !"pending".equals(statusObj.optString("status"))
                                            && !"picked".equals(statusObj.optString("status"))) {
                                        result.put("ok", "done".equals(statusObj.optString("status")))
                                              .put("reply", statusObj.optString("result_text", "\u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u09b9\u09df\u09c7\u099b\u09c7"));
                                        break;
                                    }
                                }
                                // If polling ends without a final status, the command is reported
                                // as sent with a waiting message rather than as a failure.
                                if (!result.has("reply")) {
                                    result.put("ok", true).put("reply", "\u09aa\u09bf\u09b8\u09bf\u09a4\u09c7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09df\u09c7\u099b\u09c7 \u2014 \u09aa\u09bf\u09b8\u09bf\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0\u09c7\u09b0 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be...");
                                }
                            }
                        }

                        if (!done) result.put("ok", false).put("reply", "\u09aa\u09bf\u09b8\u09bf\u09b0 \u09b8\u09be\u09a5\u09c7 \u09b8\u0982\u09af\u09cb\u0997 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964 \u09aa\u09bf\u09b8\u09bf\u09a4\u09c7 Smart Friend \u0985\u09cd\u09af\u09be\u09aa \u0993 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u099a\u09be\u09b2\u09c1 \u0986\u099b\u09c7 \u0995\u09bf \u09a8\u09be \u09a6\u09c7\u0996\u09c1\u09a8\u0964");
                    }
                } catch (Exception e) {
                    try { result.put("ok", false).put("reply", "\u09b0\u09bf\u09ae\u09cb\u099f \u098f\u09b0\u09b0: " + e.getMessage()); } catch (Exception ignored) {}
                }
                String finalMsg = result.optString("reply", "");
                if (!finalMsg.isEmpty() && !liveEngine.isListeningActive()) {
                    speakText(finalMsg, prefs.getString("persona", "asha"));
                }
                postJs("window.onRemoteResult(" + result.toString() + ");");
            }).start();
        }
    }
}
