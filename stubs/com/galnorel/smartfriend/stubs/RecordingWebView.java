/*
 * Stand-in for the WebView renderer under Robolectric: Robolectric's WebView runs no JavaScript,
 * so this shadow keeps every script that the app posts with evaluateJavascript, in order, for the
 * start to print and the tests to read.
 */
package com.galnorel.smartfriend.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    private static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        super.evaluateJavascript(script, callback);
    }

    /** The scripts posted so far, oldest first. */
    public static List<String> scripts() {
        synchronized (SCRIPTS) { return new ArrayList<>(SCRIPTS); }
    }

    public static void clear() {
        synchronized (SCRIPTS) { SCRIPTS.clear(); }
    }
}
