package com.galnorel.smartfriend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.galnorel.smartfriend.stubs.RecordingWebView;
import com.galnorel.smartfriend.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {

    @Test
    public void startLoadsScreenAndAnswersInitState() throws Exception {
        try (StandIns s = new StandIns(false)) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            WebView wv = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
            Object bridge = shadowOf(wv).getJavascriptInterface("AndroidBridge");
            System.out.println("INIT " + bridge.getClass().getMethod("getInitState").invoke(bridge));
            Thread.sleep(3000);
            shadowOf(Looper.getMainLooper()).idle();
            for (String js : RecordingWebView.scripts()) System.out.println("JS " + js);
            System.out.println("ACTIONS " + s.relay.actions);
        }
    }
}
