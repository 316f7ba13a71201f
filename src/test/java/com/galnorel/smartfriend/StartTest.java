package com.galnorel.smartfriend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galnorel.smartfriend.stubs.RecordingWebView;
import com.galnorel.smartfriend.stubs.PcStandIn;
import com.galnorel.smartfriend.stubs.StandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** The start job, the screen's jobs that reach the stand-ins, and the licence refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {

    StandIns s;
    MainActivity activity;
    WebView webView;
    Object bridge;

    @Before
    public void start() throws Exception {
        PhoneToolsTest.freshCore();
        RecordingWebView.clear();
        s = new StandIns(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = webViewOf(activity);
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    /** The screen's WebView, as MainActivity lays it out. */
    static WebView webViewOf(MainActivity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @After
    public void stop() throws Exception {
        s.close();
    }

    Object call(String name, Object... args) throws Exception {
        return callOn(bridge, name, args);
    }

    static Object callOn(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for a posted script that starts with the prefix and returns it. */
    static String awaitScript(String prefix, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String js : RecordingWebView.scripts()) if (js.startsWith(prefix)) return js;
            Thread.sleep(50);
        }
        fail("no " + prefix + " in " + RecordingWebView.scripts());
        return null;
    }

    static JSONObject arg(String js) throws Exception {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void screenLoadsAndInitStateCarriesTheTrialBadge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        JSONObject init = new JSONObject((String) call("getInitState"));
        assertEquals("trial", init.getJSONObject("license").getString("plan"));
        assertFalse(init.getJSONObject("license").getString("badge_text").isEmpty());
        assertEquals("", init.getString("voice_guard_pin"));
    }

    @Test
    public void licenceKeysThatAreMalformedOrBadlySignedAreRefused() throws Exception {
        JSONObject malformed = new JSONObject((String) call("activateLicense", "XYZ-123"));
        assertFalse(malformed.getBoolean("ok"));
        String payload = "MFRGGZDFMZTWQ2LK";
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < 103; i++) sig.append('A');
        JSONObject forged = new JSONObject((String) call("activateLicense", "BM2-" + payload + "-" + sig));
        assertFalse(forged.getBoolean("ok"));
        assertEquals("trial", new JSONObject((String) call("getInitState")).getJSONObject("license").getString("plan"));
    }

    @Test
    public void unsignedBuildIsBlockedAndChatStopsAtTheLock() throws Exception {
        call("saveApiKey", "AIzaStandInKey0123456789abcdefghijklmno");
        call("sendChat", "what time is it", "");
        JSONObject reply = arg(awaitScript("window.onChatReply(", 10000));
        assertTrue(reply.getJSONObject("license").getBoolean("is_locked"));
        assertEquals(reply.getJSONObject("license").getString("lock_reason"), reply.getString("error"));
        long end = System.currentTimeMillis() + 8000;
        while (s.relay.actions.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("tamper_alert", s.relay.actions.get(0).getString("action"));
    }

    @Test
    public void liveTalkIsRefusedWhileLocked() throws Exception {
        call("saveApiKey", "AIzaStandInKey0123456789abcdefghijklmno");
        awaitScript("window.onLicenseUpdate(", 10000);
        call("setLiveActive", true);
        assertFalse(activity.getSharedPreferences("sf_mobile_vault", 0).getBoolean("live_active", false)
                && SmartFriendCore.get(activity).liveEngine.isListeningActive());
        assertFalse(SmartFriendCore.get(activity).liveEngine.isListeningActive());
    }

    @Test
    public void promoAdsComeFromTheFeedAndFallBackWhenItIsDown() throws Exception {
        call("getPromoAds");
        assertTrue(awaitScript("window.onPromoAds(", 5000).contains("pro_monthly"));
        RecordingWebView.clear();
        s.relay.adsUp = false;
        call("getPromoAds");
        assertTrue(awaitScript("window.onPromoAds(", 5000).contains("pro_yearly"));
    }

    @Test
    public void remoteCommandGoesByLanByDiscoveryThenByTheCloudRelay() throws Exception {
        call("saveRemoteConfig", s.pcUrl(), "sfpc42", StandIns.PAIR_PIN, "", "");
        call("sendRemoteCommand", "open notepad", "");
        assertTrue(arg(awaitScript("window.onRemoteResult(", 8000)).getBoolean("ok"));
        assertEquals("lan: open notepad", s.pcCommands.ran.get(0));

        RecordingWebView.clear();
        activity.getSharedPreferences("sf_mobile_vault", 0).edit().putString("remote_discovery_addr", "127.0.0.1").apply();
        call("saveRemoteConfig", "", StandIns.PAIR_CODE, StandIns.PAIR_PIN, "", "");
        try (PcStandIn.Discovery pc = new PcStandIn.Discovery(StandIns.PAIR_CODE, s.pcUrl())) {
            call("sendRemoteCommand", "", "lock");
            assertTrue(arg(awaitScript("window.onRemoteResult(", 8000)).getBoolean("ok"));
        }
        assertEquals("lan: lock", s.pcCommands.ran.get(1));

        RecordingWebView.clear();
        call("saveRemoteConfig", "", StandIns.PAIR_CODE, StandIns.PAIR_PIN, "", "");
        call("sendRemoteCommand", "", "screenshot");
        JSONObject r = arg(awaitScript("window.onRemoteResult(", 20000));
        assertTrue(r.getBoolean("ok"));
        assertEquals("cloud: screenshot", s.pcCommands.ran.get(2));
        assertTrue(r.getString("reply").contains("screenshot"));
    }

    @Test
    public void remoteCommandWithWrongPinIsNotRun() throws Exception {
        call("saveRemoteConfig", s.pcUrl(), StandIns.PAIR_CODE, "0000", "http://127.0.0.1:1/none", "");
        call("sendRemoteCommand", "shutdown", "");
        assertFalse(arg(awaitScript("window.onRemoteResult(", 15000)).getBoolean("ok"));
        assertTrue(s.pcCommands.ran.isEmpty());
    }

    @Test
    public void updateDownloadsFromTheRelayAndIsRejectedUnlessSignedLikeThisApp() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        call("startInAppUpdate", com.galnorel.smartfriend.stubs.RelayStandIn.UPDATE_URL, "");
        long end = System.currentTimeMillis() + 15000;
        String last = "";
        while (System.currentTimeMillis() < end && !last.startsWith("window.onUpdateProgress(-1")) {
            shadowOf(Looper.getMainLooper()).idle();
            java.util.List<String> all = RecordingWebView.scripts();
            last = all.isEmpty() ? "" : all.get(all.size() - 1);
            Thread.sleep(50);
        }
        assertTrue(RecordingWebView.scripts().stream().anyMatch(js -> js.startsWith("window.onUpdateProgress(5")));
        assertTrue(last.startsWith("window.onUpdateProgress(-1"));
        assertFalse(new java.io.File(activity.getCacheDir(), "updates/smartfriend_update.apk").exists());
    }
}
