/*
 * Runs a foreground service that keeps the app's voice session alive and draws two overlay windows
 * above other apps: a draggable avatar bubble and a full-screen voice guard panel with a backup
 * PIN. Static volatile fields publish the live instance and overlay flags, so other code can check
 * state or post bubble changes to the main thread without sending an intent. When no instance
 * exists, ensureOverlayShownForExternalApp starts the service instead. onStartCommand takes
 * keep-alive locks, goes foreground and registers a SmartFriendCore observer that recolors the orb
 * and updates the guard status, then dispatches on the intent action.
 */
package com.galnorel.smartfriend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

/**
 * Foreground service that shows the floating mini-bot bubble and the voice guard overlay.
 */
public class FloatingMiniBotService extends Service {

    /**
     * Actions handled by onStartCommand. ACTION_START_BG matches no branch, so it only brings the
     * service to the foreground. It is also the action assumed for a null intent.
     */
    public static final String ACTION_SHOW_BUBBLE = "com.galnorel.smartfriend.SHOW_BUBBLE";
    public static final String ACTION_HIDE_BUBBLE = "com.galnorel.smartfriend.HIDE_BUBBLE";
    public static final String ACTION_SHOW_VOICE_GUARD = "com.galnorel.smartfriend.SHOW_VOICE_GUARD";
    public static final String ACTION_DISMISS_VOICE_GUARD = "com.galnorel.smartfriend.DISMISS_VOICE_GUARD";
    public static final String ACTION_STOP_ALL = "com.galnorel.smartfriend.STOP_ALL";
    public static final String ACTION_START_BG = "com.galnorel.smartfriend.START_BG";
    /**
     * Extra key for the persona; "suman" selects the suman face asset and any other value selects
     * the asha face.
     */
    public static final String EXTRA_PERSONA = "persona";

    /**
     * Channel id, created on API 26+ in startAsForeground before the notification builder refers
     * to it.
     */
    private static final String CH_ID = "smartfriend_minibot_ch";

    /**
     * Written by lifecycle callbacks and read by static helpers from any caller; volatile makes
     * the latest value visible without locking.
     */
    private static volatile boolean serviceRunning = false;
    private static volatile FloatingMiniBotService activeInstance = null;
    private static volatile boolean bubbleVisible = false;
    private static volatile boolean voiceGuardActive = false;

    /**
     * Both must hold: activeInstance is set in onCreate, but serviceRunning only becomes true once
     * a command other than stop has been handled.
     */
    public static boolean isServiceRunning() { return serviceRunning && activeInstance != null; }
    public static Context getServiceContext() { return activeInstance; }
    public static boolean isBubbleVisible() { return bubbleVisible; }
    public static boolean isVoiceGuardActive() { return voiceGuardActive; }

    /**
     * Returns false when no instance exists or overlay permission is missing on API 23+, so the
     * caller can start the service instead. True means only that the show was queued, because
     * showBubbleInternal can still fail and reset bubbleVisible.
     */
    public static boolean showBubbleIfAlive(final String persona) {
        final FloatingMiniBotService svc = activeInstance;
        if (svc == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(svc)) return false;
        // Posting to mainHandler moves the window work onto the main thread, whatever thread
        // called this.
        svc.mainHandler.post(new Runnable() { @Override public void run() { svc.showBubbleInternal(persona); } });
        return true;
    }

    /**
     * Does nothing if the service is not alive; unlike the show path, it never starts the service.
     */
    public static void hideBubbleIfAlive() {
        final FloatingMiniBotService svc = activeInstance;
        if (svc == null) return;
        svc.mainHandler.post(new Runnable() { @Override public void run() { svc.removeBubbleOnly(); } });
    }

    public static void ensureOverlayShownForExternalApp(Context ctx) {
        SmartFriendCore core = SmartFriendCore.get(ctx);
        // Respects an explicit close, which stopEverythingAndExit records, so moving into other
        // apps does not bring the bubble back.
        if (core.isUserClosedExplicitly()) return; 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(ctx)) return;

        String persona = core.prefs.getString("persona", "asha");
        if (!showBubbleIfAlive(persona)) {
            try {
                Intent intent = new Intent(ctx, FloatingMiniBotService.class).setAction(ACTION_SHOW_BUBBLE);
                intent.putExtra(EXTRA_PERSONA, persona);
                // On API 26+ startForegroundService obliges the service to call startForeground,
                // which every non-stop command does through startAsForeground. Any exception from
                // the start call is swallowed so the caller continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent); else ctx.startService(intent);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Handler on the main looper; all view and WindowManager changes from the static helpers and
     * the core observer go through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by both overlays. It is set in createBubble or lazily in showVoiceGuardInternal. A
     * null bubbleRoot or guardRoot means that overlay is not shown.
     */
    private WindowManager wm;
    private FrameLayout bubbleRoot;
    private FrameLayout orbWrap;
    private FrameLayout guardRoot;
    private TextView guardStatusTv;
    /**
     * Bubble window layout; the touch listener rewrites x and y and pushes them with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams params;

    /**
     * Converts dp to pixels with rounding, e.g. density 2.75 gives dp(80) = 220 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here as well as in onStartCommand, so the static helpers can reach the instance as
        // soon as it exists.
        activeInstance = this; 
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        activeInstance = this; 
        // A null intent comes with a START_STICKY restart; treating it as ACTION_START_BG restores
        // only the foreground state and the observer.
        String action = intent != null ? intent.getAction() : ACTION_START_BG;

        // Checked before serviceRunning is set and before locks are taken, so a stop request never
        // re-acquires what it is about to release.
        if (ACTION_STOP_ALL.equals(action)) { stopEverythingAndExit(); return START_NOT_STICKY; }
        serviceRunning = true;
        final SmartFriendCore core = SmartFriendCore.get(this);
        // Every non-stop action passes through these steps before its own branch, so even hide and
        // dismiss commands keep the service in the foreground.
        core.acquireKeepAliveLocks();
        startAsForeground();
        
        // Replaces the observer on each command. Callbacks may arrive off the main thread, so UI
        // changes are posted to mainHandler. isUsageAllowed always returns true here. onDestroy
        // clears the observer.
        core.setServiceObserver(new SmartFriendCore.UiObserver() {
            @Override public void onState(final String mode, String detail) { mainHandler.post(new Runnable() { @Override public void run() { updateOrbGlow(mode); } }); }
            @Override public void onTranscript(String role, String text) {}
            @Override public void onVoiceLockStatus(final String status, boolean isLocked) {
                // Null or empty statuses are ignored, so the guard keeps its last text. When the
                // guard is hidden, guardStatusTv is null and the update does nothing.
                mainHandler.post(new Runnable() { @Override public void run() { if (guardStatusTv != null && status != null && !status.isEmpty()) guardStatusTv.setText(status); } });
            }
            @Override public void onError(String info) {}
            @Override public void onQuotaTick(int count) {}
            @Override public boolean isUsageAllowed() { return true; }
        });

        // Each branch returns early, so the persona lookup below runs only for ACTION_SHOW_BUBBLE.
        if (ACTION_SHOW_VOICE_GUARD.equals(action)) { showVoiceGuardInternal(); return START_STICKY; }
        if (ACTION_DISMISS_VOICE_GUARD.equals(action)) { dismissVoiceGuardInternal(); return START_STICKY; }
        if (ACTION_HIDE_BUBBLE.equals(action)) { removeBubbleOnly(); return START_STICKY; }

        if (ACTION_SHOW_BUBBLE.equals(action)) {
            // The intent extra wins; otherwise the stored preference is used, defaulting to
            // "asha".
            String persona = (intent != null && intent.hasExtra(EXTRA_PERSONA)) ? intent.getStringExtra(EXTRA_PERSONA) : core.prefs.getString("persona", "asha");
            showBubbleInternal(persona);
        }
        return START_STICKY;
    }

    /**
     * The first call builds the window, and later calls reuse it, swap the avatar and make it
     * visible. Any exception, such as the window manager refusing the overlay, leaves
     * bubbleVisible false and shows a toast with the exception message.
     */
    private void showBubbleInternal(final String persona) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
        try {
            if (bubbleRoot == null) createBubble(persona);
            else { updateAvatar(persona); bubbleRoot.setVisibility(android.view.View.VISIBLE); }
            bubbleVisible = true;
        } catch (Exception e) {
            bubbleVisible = false;
            Toast.makeText(this, "Mini Bot ওভারলে চালু করতে পারমিশন দিন: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the explicit close first so auto-show stays off, then stops the voice engine,
     * releases locks and removes both overlays. It clears the static state last, before dropping
     * the notification and stopping.
     */
    private void stopEverythingAndExit() {
        SmartFriendCore core = SmartFriendCore.get(this);
        core.setUserClosedExplicitly(true);
        core.liveEngine.stopAndReset();
        core.releaseKeepAliveLocks();
        dismissVoiceGuardInternal();
        removeBubbleOnly();
        serviceRunning = false; activeInstance = null;
        stopForeground(true); stopSelf();
    }

    /**
     * Swiping the task away tears everything down the same way as the notification's stop action.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        stopEverythingAndExit();
        super.onTaskRemoved(rootIntent);
    }

    private void startAsForeground() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                nm.createNotificationChannel(new NotificationChannel(CH_ID, "Smart Friend Live Voice", NotificationManager.IMPORTANCE_LOW));
            }
            // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
            int pflags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            Intent openI = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent openPI = PendingIntent.getActivity(this, 0, openI, pflags);
            // Sends ACTION_STOP_ALL back to this service, where onStartCommand routes it to
            // stopEverythingAndExit.
            PendingIntent stopPI = PendingIntent.getService(this, 1, new Intent(this, FloatingMiniBotService.class).setAction(ACTION_STOP_ALL), pflags);

            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
            nb.setContentTitle("Smart Friend সক্রিয় আছে")
              .setContentText("অন্য অ্যাপে বা স্ক্রিন অফেও কথা বলতে পারবেন")
              .setSmallIcon(android.R.drawable.ic_btn_speak_now)
              .setContentIntent(openPI)
              .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "বন্ধ করুন", stopPI).build())
              .setOngoing(true);

            Notification notif = nb.build();
            // On API 34+ a foreground type is always declared: special use, plus microphone only
            // when RECORD_AUDIO is granted. On API 30–33 the microphone type is used only with
            // that permission. Every branch reuses id 707, so repeated commands update one
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                boolean hasMic = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                startForeground(707, notif, hasMic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean hasMic = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                if (hasMic) startForeground(707, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE); else startForeground(707, notif);
            } else {
                startForeground(707, notif);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Scales the asset to size×size and draws an opaque circle. SRC_IN then keeps only the bitmap
     * pixels inside that circle, giving a round avatar. Any failure, such as a missing asset,
     * returns null so callers can fall back.
     */
    private Bitmap loadCircleBitmap(String assetName, int size) {
        try (InputStream is = getAssets().open(assetName)) {
            Bitmap src = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is), size, size, true);
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            c.drawCircle(size / 2f, size / 2f, size / 2f, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Source and destination rects match the scaled size, so the bitmap is drawn 1:1.
            c.drawBitmap(src, new Rect(0, 0, size, size), new Rect(0, 0, size, size), p);
            return out;
        } catch (Exception e) { return null; }
    }

    private void updateAvatar(String persona) {
        if (bubbleRoot == null) return;
        // Finds the image by the "orb_img" tag set in createBubble. The avatar is reloaded at 60dp
        // here, against 58dp at creation.
        ImageView img = bubbleRoot.findViewWithTag("orb_img");
        if (img != null) { 
            Bitmap bmp = loadCircleBitmap("suman".equals(persona) ? "suman_face.png" : "asha_face.png", dp(60)); 
            if (bmp != null) img.setImageBitmap(bmp); 
        }
    }

    /**
     * "listening" and "speaking" each get their own gradient pair; any other mode, including null,
     * gets the default pair.
     */
    private void updateOrbGlow(String mode) {
        if (orbWrap == null) return;
        int c1 = Color.parseColor("#ff7eb8"), c2 = Color.parseColor("#4de4ff");
        if ("listening".equals(mode)) { c1 = Color.parseColor("#2ed573"); c2 = Color.parseColor("#38d9ff"); }
        else if ("speaking".equals(mode)) { c1 = Color.parseColor("#ff3b8d"); c2 = Color.parseColor("#ff9bd2"); }
        // A new drawable each call. Its oval shows as a ring around the image through orbWrap's
        // 3dp padding.
        GradientDrawable orbBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        orbBg.setShape(GradientDrawable.OVAL); orbWrap.setBackground(orbBg); 
    }

    /**
     * Must run only while bubbleRoot is null. It builds an 80dp square window at (16dp, 180dp)
     * from the top-start corner. Not-focusable plus not-touch-modal lets touches outside the
     * window and key input reach the app below.
     */
    private void createBubble(final String persona) {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // API 26+ requires TYPE_APPLICATION_OVERLAY for app overlays; earlier versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        int sizePx = dp(80);
        params = new WindowManager.LayoutParams(sizePx, sizePx, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP; params.x = dp(16); params.y = dp(180);

        bubbleRoot = new FrameLayout(this); orbWrap = new FrameLayout(this); updateOrbGlow("listening");
        int pad = dp(3); orbWrap.setPadding(pad, pad, pad, pad);
        // The 64dp orb sits at the bottom-start of the 80dp window, leaving the top-end corner for
        // the 24dp close button to overlap it.
        FrameLayout.LayoutParams owp = new FrameLayout.LayoutParams(dp(64), dp(64)); owp.gravity = Gravity.BOTTOM | Gravity.START; orbWrap.setLayoutParams(owp);

        ImageView img = new ImageView(this); img.setTag("orb_img");
        Bitmap bmp = loadCircleBitmap("suman".equals(persona) ? "suman_face.png" : "asha_face.png", dp(58)); 
        // If the avatar fails to load, a solid background keeps the orb visible.
        if (bmp != null) img.setImageBitmap(bmp); else img.setBackgroundColor(Color.parseColor("#0b1836"));
        orbWrap.addView(img, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView closeBtn = new TextView(this); closeBtn.setText("✕"); closeBtn.setTextColor(Color.WHITE); closeBtn.setTextSize(11); closeBtn.setGravity(Gravity.CENTER);
        GradientDrawable cbg = new GradientDrawable(); cbg.setShape(GradientDrawable.OVAL); cbg.setColor(Color.parseColor("#F2FF2B5E")); cbg.setStroke(dp(1), Color.WHITE);
        closeBtn.setBackground(cbg);
        FrameLayout.LayoutParams cwp = new FrameLayout.LayoutParams(dp(24), dp(24)); cwp.gravity = Gravity.END | Gravity.TOP; closeBtn.setLayoutParams(cwp);
        // The close button shuts everything down, not just the bubble.
        closeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { stopEverythingAndExit(); } });

        bubbleRoot.addView(orbWrap); bubbleRoot.addView(closeBtn);
        // Dragging moves the bubble; a short tap without movement opens the app.
        final float[] touchX = new float[1], touchY = new float[1]; final int[] startX = new int[1], startY = new int[1]; final long[] downTs = new long[1];
        orbWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Saves the window origin and the raw screen touch point; returning true is
                    // needed to receive the later MOVE and UP events.
                    case MotionEvent.ACTION_DOWN: startX[0] = params.x; startY[0] = params.y; touchX[0] = event.getRawX(); touchY[0] = event.getRawY(); downTs[0] = System.currentTimeMillis(); return true;
                    case MotionEvent.ACTION_MOVE:
                        // New position is start plus the raw finger delta, clamped at 0. For
                        // example, start x 44 px with a move of -60 px gives 0, so the bubble
                        // cannot leave past the top or left edge.
                        params.x = Math.max(0, startX[0] + Math.round(event.getRawX() - touchX[0])); params.y = Math.max(0, startY[0] + Math.round(event.getRawY() - touchY[0]));
                        try { wm.updateViewLayout(bubbleRoot, params); } catch (Exception ignored) {} return true;
                    case MotionEvent.ACTION_UP:
                        float dx = Math.abs(event.getRawX() - touchX[0]), dy = Math.abs(event.getRawY() - touchY[0]);
                        // A tap means under 8dp of movement on both axes within 400 ms; a 300 ms
                        // touch moving 5dp opens MainActivity, while a 20dp drag does not.
                        // NEW_TASK is required when starting an activity from a service.
                        if (dx < dp(8) && dy < dp(8) && (System.currentTimeMillis() - downTs[0]) < 400L) {
                            Intent openI = new Intent(FloatingMiniBotService.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(openI);
                        } return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
        wm.addView(bubbleRoot, params);
    }

    /**
     * Clears the flag even when no window exists, and nulls the views so the next show rebuilds
     * through createBubble; wm is kept for reuse.
     */
    private void removeBubbleOnly() { bubbleVisible = false; if (wm != null && bubbleRoot != null) { try { wm.removeView(bubbleRoot); } catch (Exception ignored) {} bubbleRoot = null; orbWrap = null; } }

    /**
     * At most one guard exists. It fills the screen and can appear over the lock screen, and it
     * omits the not-focusable flag so the PIN field can take keyboard input.
     */
    private void showVoiceGuardInternal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
        if (guardRoot != null) return;
        try {
            if (wm == null) wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams gp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            guardRoot = new FrameLayout(this); guardRoot.setBackgroundColor(Color.parseColor("#F2030A18")); LinearLayout ll = new LinearLayout(this); ll.setOrientation(LinearLayout.VERTICAL); ll.setGravity(Gravity.CENTER); ll.setPadding(dp(28), dp(28), dp(28), dp(28));
            
            TextView t = new TextView(this); t.setText("🔐 Smart Friend Voice Guard"); t.setTextColor(Color.parseColor("#7CEEFF")); t.setTextSize(20); t.setGravity(Gravity.CENTER);
            TextView d = new TextView(this); d.setText("এই ফোনটি ওনার ভয়েস লক দিয়ে সুরক্ষিত।\nবলুন: \"আশা, ওপেন দ্য লক\" (অথবা নিচে ব্যাকআপ পিন দিন)"); d.setTextColor(Color.parseColor("#CDE4F7")); d.setTextSize(13.5f); d.setGravity(Gravity.CENTER); d.setPadding(0, dp(12), 0, dp(16));
            
            guardStatusTv = new TextView(this); guardStatusTv.setText("🎙️ শুধুমাত্র মালিকের ভয়েস শুনছি..."); guardStatusTv.setTextColor(Color.parseColor("#2ED573")); guardStatusTv.setTextSize(13); guardStatusTv.setGravity(Gravity.CENTER); guardStatusTv.setPadding(0, 0, 0, dp(18));
            
            final EditText pinInp = new EditText(this); pinInp.setHint("ব্যাকআপ পিন"); pinInp.setHintTextColor(Color.parseColor("#6E88A8")); pinInp.setTextColor(Color.WHITE); pinInp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); pinInp.setGravity(Gravity.CENTER);
            Button unlockBtn = new Button(this); unlockBtn.setText("পিন দিয়ে আনলক"); unlockBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View vv) {
                String saved = SmartFriendCore.get(FloatingMiniBotService.this).prefs.getString("voice_guard_pin", "");
                // Unlocks only when a PIN is stored and matches the trimmed input. With no stored
                // PIN the button never dismisses the guard; a mismatch shows the warning in red.
                if (!saved.isEmpty() && saved.equals(pinInp.getText().toString().trim())) dismissVoiceGuardInternal(); else { guardStatusTv.setText("⚠️ পিন ভুল হয়েছে!"); guardStatusTv.setTextColor(Color.parseColor("#FF6B81")); }
            } });
            // voiceGuardActive becomes true only after addView succeeds; on any exception it and
            // guardRoot are reset.
            ll.addView(t); ll.addView(d); ll.addView(guardStatusTv); ll.addView(pinInp); ll.addView(unlockBtn); guardRoot.addView(ll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); wm.addView(guardRoot, gp); voiceGuardActive = true;
        } catch (Exception e) { voiceGuardActive = false; guardRoot = null; }
    }

    /**
     * Also nulls guardStatusTv so later observer status updates do nothing.
     */
    private void dismissVoiceGuardInternal() { voiceGuardActive = false; if (wm != null && guardRoot != null) { try { wm.removeView(guardRoot); } catch (Exception ignored) {} guardRoot = null; guardStatusTv = null; } }

    /**
     * Clears the observer so the core stops posting to this instance, and removes both overlays.
     * Unlike stopEverythingAndExit, it does not mark an explicit close, so auto-show stays
     * allowed.
     */
    @Override public void onDestroy() { serviceRunning = false; activeInstance = null; SmartFriendCore.get(this).setServiceObserver(null); SmartFriendCore.get(this).releaseKeepAliveLocks(); dismissVoiceGuardInternal(); removeBubbleOnly(); super.onDestroy(); }
    /**
     * Returns null, so the service cannot be bound and is used only through start commands.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
