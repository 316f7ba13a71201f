/*
 * Keeps one process-wide object that builds the shared preferences, memory store, voice lock,
 * phone tools and live audio engine, and relays the engine's callbacks to two optional observers.
 * The UI observer receives every callback, while the service observer receives only state and
 * voice-lock updates. The last mode and label are cached so an observer that binds later gets the
 * current state at once. The object also holds the CPU and Wi-Fi locks that keep a live session
 * running, and it can report the cached state as JSON.
 */
package com.galnorel.smartfriend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONObject;

public final class SmartFriendCore {

    /**
     * Callback contract the engine listener forwards to; isUsageAllowed is the only method that
     * returns a value back to the engine.
     */
    public interface UiObserver {
        void onState(String mode, String label);
        void onTranscript(String speaker, String text);
        void onError(String message);
        void onQuotaTick(int usedTodayForActiveKey);
        void onVoiceLockStatus(String state, boolean demoMode);
        boolean isUsageAllowed();
    }

    public final Context appCtx;
    public final SharedPreferences prefs;
    public final AndroidMemoryStore memory;
    public final VoiceLockEngine voiceLock;
    public final AndroidPhoneTools tools;
    public final LiveAudioEngine liveEngine;

    /**
     * Volatile because the observers are set from callers while callbacks may fire on engine
     * threads.
     */
    private volatile UiObserver uiObserver;
    private volatile UiObserver serviceObserver;

    /**
     * Updated on every engine onState and replayed to each newly bound observer.
     */
    private volatile String currentMode = "idle";
    private volatile String currentLabel = "লাইভ কথা বলতে নিচের 🎧 বাটনে চাপুন";

    /**
     * Only stored and read here; nothing in this class acts on it.
     */
    private volatile boolean userClosedExplicitly = false;

    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;

    private static SmartFriendCore instance;

    /**
     * Built lazily on the first call and kept for the process; later calls ignore their Context
     * argument.
     */
    public static synchronized SmartFriendCore get(Context c) {
        if (instance == null) instance = new SmartFriendCore(c);
        return instance;
    }

    private SmartFriendCore(Context c) {
        // Uses the application context so the singleton holds no Activity or Service.
        this.appCtx = c.getApplicationContext();
        this.prefs = appCtx.getSharedPreferences("sf_mobile_vault", Context.MODE_PRIVATE);
        this.memory = new AndroidMemoryStore(appCtx);
        this.voiceLock = new VoiceLockEngine(prefs);
        this.tools = new AndroidPhoneTools(appCtx, memory, voiceLock);
        // Builds the listener inline so every engine callback passes through the cached state and
        // both observer fields.
        this.liveEngine = new LiveAudioEngine(appCtx, memory, tools, voiceLock, new LiveAudioEngine.Listener() {
            @Override
            public void onState(String mode, String label) {
                currentMode = mode;
                currentLabel = label;
                // Reads the volatile into a local once, so the null check and the call use the
                // same observer even if it is swapped concurrently.
                UiObserver ui = uiObserver;
                if (ui != null) ui.onState(mode, label);
                UiObserver s = serviceObserver;
                if (s != null) s.onState(mode, label);
            }

            @Override
            public void onTranscript(String speaker, String text) {
                // Transcripts, errors and quota ticks go only to the UI observer.
                UiObserver ui = uiObserver;
                if (ui != null) ui.onTranscript(speaker, text);
            }

            @Override
            public void onError(String message) {
                UiObserver ui = uiObserver;
                if (ui != null) ui.onError(message);
            }

            @Override
            public void onQuotaTick(int usedTodayForActiveKey) {
                UiObserver ui = uiObserver;
                if (ui != null) ui.onQuotaTick(usedTodayForActiveKey);
            }

            @Override
            public void onVoiceLockStatus(String state, boolean demoMode) {
                UiObserver ui = uiObserver;
                if (ui != null) ui.onVoiceLockStatus(state, demoMode);
                UiObserver s = serviceObserver;
                if (s != null) s.onVoiceLockStatus(state, demoMode);
            }

            @Override
            public boolean isUsageAllowed() {
                // With no UI observer bound, usage defaults to allowed.
                UiObserver ui = uiObserver;
                return ui == null || ui.isUsageAllowed();
            }
        });
    }

    /** Binds the UI observer and pushes the current state to it. */
    public void setUiObserver(UiObserver ui) {
        this.uiObserver = ui;
        // Pushes the cached state at once so a freshly bound screen does not wait for the next
        // engine change.
        if (ui != null) ui.onState(currentMode, currentLabel);
    }

    public void setServiceObserver(UiObserver observer) {
        // Replays the cached state just as setUiObserver does.
        this.serviceObserver = observer;
        if (observer != null) observer.onState(currentMode, currentLabel);
    }

    public boolean isUserClosedExplicitly() {
        return userClosedExplicitly;
    }

    public void setUserClosedExplicitly(boolean closed) {
        this.userClosedExplicitly = closed;
    }

    /** Acquire CPU and Wi-Fi keepalive locks for the live engine session. */
    public synchronized void acquireKeepAliveLocks() {
        // Synchronized with releaseKeepAliveLocks so acquire and release cannot interleave on the
        // lock fields.
        try {
            if (cpuWakeLock == null) {
                PowerManager pm = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartFriend:LiveVoiceLock");
                    // Not reference-counted, so one release frees the lock however many times
                    // acquire ran; the isHeld check skips a redundant acquire.
                    cpuWakeLock.setReferenceCounted(false);
                }
            }
            if (cpuWakeLock != null && !cpuWakeLock.isHeld()) cpuWakeLock.acquire();
        } catch (Exception ignored) {}

        // Each lock has its own try, so a failure on the CPU lock still lets the Wi-Fi lock be
        // tried.
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    // Low-latency mode is used from API 29 (Q); older versions fall back to the
                    // high-performance mode.
                    int lockType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                            WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wifiLock = wm.createWifiLock(lockType, "SmartFriend:WifiVoiceLock");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception ignored) {}
    }

    /** Release the CPU and Wi-Fi keepalive locks if held. */
    public synchronized void releaseKeepAliveLocks() {
        try {
            // The isHeld checks make release a no-op when the locks were never created or already
            // released.
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) cpuWakeLock.release();
        } catch (Exception ignored) {}
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {}
    }

    public String getStatusSummaryJson() {
        try {
            // Reports the cached mode and label; if building the JSON fails it returns "{}".
            return new JSONObject().put("mode", currentMode).put("label", currentLabel).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
