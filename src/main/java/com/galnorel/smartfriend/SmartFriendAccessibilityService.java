/*
 * Exposes the running accessibility service to the rest of the app through a static instance and
 * runs three global actions on request: go Home, Back and lock the screen. It also tracks the
 * package of the most recent accessibility event from another app. Home and lock can be called
 * from any thread: off the main thread they are posted to the main-thread handler and the caller
 * waits briefly for the result. It can also start an Intent after a delay.
 */
package com.galnorel.smartfriend;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AccessibilityService — "বেরিয়ে যাও" (GLOBAL_ACTION_HOME), BACK (GLOBAL_ACTION_BACK)
 * ও স্ক্রিন লক (GLOBAL_ACTION_LOCK_SCREEN) সরাসরি চালানোর জন্য।
 */
public class SmartFriendAccessibilityService extends AccessibilityService {

    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is null whenever the service is
     * not connected; callers must null-check getInstance().
     */
    private static volatile SmartFriendAccessibilityService instance;

    /**
     * The most recent event package that is not this app, System UI or a launcher.
     */
    private static volatile String lastExternalPkg = "";

    public static SmartFriendAccessibilityService getInstance() { return instance; }
    public static String getLastExternalPkg() { return lastExternalPkg; }

    /**
     * Main-looper handler; the cross-thread global actions and the delayed launches all run
     * through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without a package name are ignored, so lastExternalPkg keeps its previous value.
        if (event != null && event.getPackageName() != null) {
            String pkg = event.getPackageName().toString();
            // If it's Smart Friend itself, System UI or a launcher, do not update lastExternalPkg
            if (pkg.startsWith("com.galnorel.smartfriend") ||
                "com.android.systemui".equals(pkg) ||
                pkg.contains("launcher")) {
                // Returning here leaves the previous value in place, e.g. after an app event then
                // a launcher event, lastExternalPkg still holds the app.
                return;
            }
            lastExternalPkg = pkg;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so getInstance() stops handing out a service that is
        // shutting down.
        instance = null;
        super.onDestroy();
    }

    /**
     * Performs GLOBAL_ACTION_HOME; off the main thread it posts to the main thread
     * and waits up to 600 ms for the result.
     */
    public boolean exitForegroundAppToHome() {
        // Global actions need API 16, so older devices always get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // One-element array lets the posted lambda write back a result the waiting thread can
            // read.
            final boolean[] ok = new boolean[]{false};
            // On the main thread the action runs directly: posting and then blocking this thread
            // would stop the post from running until the wait ran out.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            }
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(() -> {
                try {
                    ok[0] = performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                } finally {
                    latch.countDown();
                }
            });
            // After 600 ms or an interrupt this returns whatever ok[0] holds, which is false if
            // the posted action has not finished yet.
            try { latch.await(600, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
            return ok[0];
        }
        return false;
    }

    /**
     * Starts the given Intent as a new task from this service after the given delay.
     * Failures are ignored.
     */
    public void launchIntentPrivileged(final Intent intent, final long delayMs) {
        // A negative delay is clamped to 0, so -50 runs on the next main-loop pass.
        handler.postDelayed(() -> {
            try {
                // NEW_TASK is needed to start an activity from a service context; it is added to
                // the caller's Intent object itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // Ignore run exceptions
            }
        }, Math.max(0, delayMs));
    }

    /** সিস্টেম-BACK global action। */
    public boolean pressSystemBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) return performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        return false;
    }

    /**
     * Locks the device screen via GLOBAL_ACTION_LOCK_SCREEN (API 28+).
     */
    public boolean lockScreenNow() {
        // GLOBAL_ACTION_LOCK_SCREEN exists only from API 28 (P), so earlier versions return false
        // without trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
        }
        // Same post-and-wait pattern as exitForegroundAppToHome, with the same 600 ms limit and
        // the same false result on timeout.
        final boolean[] ok = new boolean[]{false};
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(() -> {
            try {
                ok[0] = performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
            } finally {
                latch.countDown();
            }
        });
        try { latch.await(600, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
        return ok[0];
    }
}
