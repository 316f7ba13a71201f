/*
 * The start: launches MainActivity under Robolectric with every stand-in running, then taps
 * through the screen's bridge like a user and prints what the screen received (the loaded URL
 * and each JavaScript call MainActivity posts). Run it with the README's start command.
 */
package com.galnorel.smartfriend.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galnorel.smartfriend.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartApp {

    private int printed = 0;

    private void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        java.util.List<String> scripts = RecordingWebView.scripts();
        for (; printed < scripts.size(); printed++) System.out.println("screen <- " + scripts.get(printed));
    }

    private Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                System.out.println("user   -> AndroidBridge." + name + java.util.Arrays.toString(args));
                Object r = m.invoke(bridge, args);
                if (r != null) System.out.println("screen <- (returned) " + r);
                return r;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    public void start() throws Exception {
        try (StandIns s = new StandIns(true)) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            a.getSharedPreferences("sf_mobile_vault", 0).edit().putString("remote_discovery_addr", "127.0.0.1").apply();
            WebView wv = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            System.out.println("screen loaded " + shadowOf(wv).getLastLoadedUrl());
            Object bridge = shadowOf(wv).getJavascriptInterface("AndroidBridge");
            pump(1500);
            call(bridge, "getInitState");
            call(bridge, "getPromoAds");
            pump(1500);
            call(bridge, "saveApiKey", "AIzaStandInKey0123456789abcdefghijklmno");
            call(bridge, "sendChat", "open YouTube", "");
            pump(2000);
            call(bridge, "setLiveActive", true);
            pump(1000);
            call(bridge, "activateLicense", "BM2-AAAAAAAA-BBBBBBBB");
            pump(1500);
            call(bridge, "saveRemoteConfig", "", StandIns.PAIR_CODE, StandIns.PAIR_PIN, "", "");
            call(bridge, "sendRemoteCommand", "open notepad", "");
            pump(2500);
            shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            call(bridge, "startInAppUpdate", RelayStandIn.UPDATE_URL, "");
            pump(3000);
            System.out.println("PC ran: " + s.pcCommands.ran);
        }
    }
}
