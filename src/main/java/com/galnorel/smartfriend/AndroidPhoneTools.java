/*
 * The phone actions that the model calls, in chat (MainActivity.sendChat) and in live talk
 * (LiveAudioEngine): their declarations for the Gemini API and the code that runs each one.
 * Every tool returns a plain result text that goes back to the model; nothing here throws.
 * Lock and unlock obey only the recently verified owner while the voice lock is on.
 */
package com.galnorel.smartfriend;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The only state is the three collaborators set in the constructor, so each tool reads whatever it
 * needs from the system services afresh on every call.
 */
public final class AndroidPhoneTools {

    /** How long a voice-verified owner may lock or unlock the phone while the voice lock is on. */
    static final long OWNER_WINDOW_MS = 60_000L;

    private final Context ctx;
    private final AndroidMemoryStore memory;
    private final VoiceLockEngine voiceLock;

    public AndroidPhoneTools(Context ctx, AndroidMemoryStore memory, VoiceLockEngine voiceLock) {
        // Holds the application context, so a start that does not go through the accessibility
        // service must add FLAG_ACTIVITY_NEW_TASK, as launch does.
        this.ctx = ctx.getApplicationContext();
        this.memory = memory;
        this.voiceLock = voiceLock;
    }

    /** The Gemini "tools" array: one object holding every function declaration. */
    public static JSONArray buildToolDeclarations() {
        // The names declared here must match the case labels in invoke; a declared name that
        // invoke lacks gets the default reply. Each string after the description becomes one
        // STRING parameter through decl.
        JSONArray decls = new JSONArray();
        try {
            decls.put(decl("get_phone_status", "Current time, date, battery level and charging state."));
            decls.put(decl("call_contact", "Call a saved contact by name.", "name:Contact name"));
            decls.put(decl("open_contacts", "Open the contacts app, optionally searching a name.", "?query:Name to search"));
            decls.put(decl("open_app", "Open an installed app by its name, e.g. YouTube, Facebook, WhatsApp, Chrome, Calendar.", "app_name:App name"));
            decls.put(decl("close_app", "Close the app in front and go to the home screen.", "?app_name:App name"));
            decls.put(decl("open_settings", "Open a settings page: wifi, bluetooth, display, sound, battery, location, apps, accessibility or general.", "?page:Settings page"));
            decls.put(decl("play_youtube", "Search and play a song or video on YouTube.", "query:What to play"));
            decls.put(decl("search_google", "Search Google.", "query:Search text"));
            decls.put(decl("control_phone", "Volume, torch or alarm. action: volume_up, volume_down, volume_set, mute, torch_on, torch_off, set_alarm.", "action:Action", "?value:Volume percent for volume_set", "?hour:Alarm hour 0-23", "?minute:Alarm minute"));
            decls.put(decl("send_message_app", "Send a message by WhatsApp or SMS.", "app:whatsapp or sms", "contact:Contact name or phone number", "message:Message text"));
            decls.put(decl("set_user_name", "Remember the user's name and nickname.", "name:User name", "?nickname:Nickname"));
            decls.put(decl("remember_about_user", "Remember a fact about the user.", "fact:The fact"));
            decls.put(decl("save_daily_note", "Save a daily note.", "note:Note text"));
            decls.put(decl("get_daily_notes", "Read the saved daily notes."));
            decls.put(decl("lock_phone", "Lock the phone and show the owner voice guard.", "?message:Text to show"));
            decls.put(decl("unlock_phone", "Open the lock for the owner (\"open the lock\")."));
        } catch (Exception ignored) {}
        JSONArray tools = new JSONArray();
        // All declarations sit in one tool object under functionDeclarations, so the returned
        // array holds a single element.
        try { tools.put(new JSONObject().put("functionDeclarations", decls)); } catch (Exception ignored) {}
        return tools;
    }

    /** Each param is "name:description"; a leading '?' makes it optional. All are strings. */
    private static JSONObject decl(String name, String description, String... params) throws Exception {
        JSONObject props = new JSONObject();
        JSONArray required = new JSONArray();
        for (String p : params) {
            boolean optional = p.startsWith("?");
            // Splitting with a limit of 2 keeps any further colons inside the description. For
            // "?value:Volume percent for volume_set", optional is true, kv[0] is "value" and kv[1]
            // is the rest. A param without a colon would make kv[1] throw.
            String[] kv = (optional ? p.substring(1) : p).split(":", 2);
            props.put(kv[0], new JSONObject().put("type", "STRING").put("description", kv[1]));
            // Only names without '?' are required, so control_phone's schema requires just action.
            if (!optional) required.put(kv[0]);
        }
        JSONObject d = new JSONObject().put("name", name).put("description", description);
        // Tools without params, such as get_phone_status, get no parameters key at all. A schema
        // whose params are all optional leaves out the required array.
        if (params.length > 0) {
            JSONObject schema = new JSONObject().put("type", "OBJECT").put("properties", props);
            if (required.length() > 0) schema.put("required", required);
            d.put("parameters", schema);
        }
        return d;
    }

    /** Runs one tool and returns the text for the model's function response. */
    public String invoke(String name, JSONObject args) {
        // A call without arguments is treated as an empty object, so each optString below falls
        // back to its default.
        if (args == null) args = new JSONObject();
        try {
            // A null name becomes the empty string, which matches no case, so it gets the default
            // reply instead of a NullPointerException.
            switch (name == null ? "" : name) {
                case "get_phone_status": return getPhoneStatus();
                case "call_contact": return callContact(args.optString("name", "").trim());
                case "open_contacts": return openContacts(args.optString("query", "").trim());
                case "open_app": return openApp(args.optString("app_name", "").trim());
                case "close_app": return closeApp();
                case "open_settings":
                    // openSettings returns nothing, so this case gives the same confirmation
                    // whether or not a page opened.
                    openSettings(args.optString("page", "general"));
                    return "সেটিংস খুলে দিয়েছি।";
                case "play_youtube": return playYoutube(args.optString("query", "").trim());
                case "search_google": return searchGoogle(args.optString("query", "").trim());
                case "control_phone": return controlPhone(args);
                // app defaults to sms. The message text is passed untrimmed, while contact is
                // trimmed.
                case "send_message_app": return sendMessage(args.optString("app", "sms"), args.optString("contact", "").trim(), args.optString("message", ""));
                case "set_user_name": {
                    String n = args.optString("name", "").trim();
                    if (n.isEmpty()) return "নাম পাইনি।";
                    // Blank names are rejected above, so memory only ever gets a non-empty trimmed
                    // name. The nickname passes through as given and may be empty.
                    memory.setUserName(n, args.optString("nickname", ""));
                    return "তোমার নাম মনে রাখলাম: " + n;
                }
                case "remember_about_user": {
                    String r = memory.addFact(args.optString("fact", ""));
                    // An empty result from addFact is replaced by a fixed reply.
                    return r.isEmpty() ? "মনে রাখার মতো কিছু পাইনি।" : r;
                }
                case "save_daily_note": return memory.addNote(args.optString("note", ""));
                case "get_daily_notes": return dailyNotes();
                case "lock_phone": return lockPhone(args.optString("message", ""));
                case "unlock_phone": return unlockPhone();
                default: return "এই কাজটি আমি চিনি না: " + name;
            }
        } catch (Exception e) {
            // Any exception a tool throws is turned into a reply that carries its message, so
            // callers never see a throw. One example is a NumberFormatException from a non-numeric
            // alarm hour.
            return "কাজটি করা গেল না: " + e.getMessage();
        }
    }

    public String getPhoneStatus() {
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the digits, the AM/PM marker and the day and month names in English
        // whatever the device language is.
        sb.append("সময় ").append(new SimpleDateFormat("hh:mm a", Locale.US).format(now))
          .append(", তারিখ ").append(new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.US).format(now));
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing; the result may be null.
        Intent battery = ctx.registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Both extras default to -1, so a missing intent or extra leads to the else branch. The
        // scale > 0 test also guards the division below.
        if (level >= 0 && scale > 0) {
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            // For example, level 45 on scale 50 gives round(90.0) = 90%. A full battery is
            // reported as charging.
            sb.append(", ব্যাটারি ").append(Math.round(level * 100f / scale)).append("%")
              .append(charging ? " (চার্জ হচ্ছে)" : " (চার্জে নেই)");
        } else {
            sb.append(", ব্যাটারির খবর পাওয়া যায়নি");
        }
        return sb.toString();
    }

    public void openSettings(String which) {
        String w = which == null ? "" : which.toLowerCase(Locale.US);
        String action;
        Uri data = null;
        // Matching is by substring in a fixed order, and the first branch that matches wins. "app
        // battery" opens the battery request because that test comes before "app". An empty or
        // unknown page falls through to the general settings screen.
        if (w.contains("access")) action = Settings.ACTION_ACCESSIBILITY_SETTINGS;
        else if (w.contains("battery")) {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
            data = Uri.parse("package:" + ctx.getPackageName());
        }
        else if (w.contains("wifi") || w.contains("wi-fi")) action = Settings.ACTION_WIFI_SETTINGS;
        else if (w.contains("bluetooth")) action = Settings.ACTION_BLUETOOTH_SETTINGS;
        else if (w.contains("display") || w.contains("bright")) action = Settings.ACTION_DISPLAY_SETTINGS;
        else if (w.contains("sound") || w.contains("volume")) action = Settings.ACTION_SOUND_SETTINGS;
        else if (w.contains("location") || w.contains("gps")) action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        else if (w.contains("app")) action = Settings.ACTION_APPLICATION_SETTINGS;
        else action = Settings.ACTION_SETTINGS;
        Intent i = new Intent(action);
        if (data != null) i.setData(data);
        // If the per-package battery request cannot be started, the general battery optimisation
        // list is tried instead. Other pages have no fallback, and launch reports success whenever
        // the accessibility service is running.
        if (!launch(i) && data != null) launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /**
     * Locks the screen (accessibility service, else device admin) and shows the voice guard.
     * With the voice lock on, only an owner verified within OWNER_WINDOW_MS may do it.
     */
    public String lockPhone(String msg) {
        // The owner check comes first, so a refused request neither shows the guard nor locks.
        if (!voiceLock.isRecentOwnerVerified(OWNER_WINDOW_MS)) {
            return "শুধু মালিকের ভয়েস শুনলেই ফোন লক করতে পারি।";
        }
        // The voice guard is asked for before locking, whether or not the screen lock then
        // succeeds.
        guard(FloatingMiniBotService.ACTION_SHOW_VOICE_GUARD);
        boolean locked = false;
        SmartFriendAccessibilityService acc = SmartFriendAccessibilityService.getInstance();
        // The accessibility service is tried first. Device admin lockNow is used only when that
        // service is absent or reports failure, and only while this app's admin receiver is
        // active.
        if (acc != null) locked = acc.lockScreenNow();
        if (!locked) {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null && dpm.isAdminActive(new ComponentName(ctx, SmartFriendDeviceAdminReceiver.class))) {
                dpm.lockNow();
                locked = true;
            }
        }
        String shown = (msg == null || msg.trim().isEmpty()) ? "ফোন লক করা হয়েছে।" : msg.trim();
        // When neither path locked, the reply still carries the message and adds a hint about
        // enabling accessibility or device admin.
        return locked ? shown : shown + " (স্ক্রিন লক করতে অ্যাক্সেসিবিলিটি বা ডিভাইস অ্যাডমিন চালু করুন; ভয়েস গার্ড দেখানো হয়েছে।)";
    }

    private String unlockPhone() {
        if (!voiceLock.isRecentOwnerVerified(OWNER_WINDOW_MS)) {
            return "শুধু মালিকের ভয়েসেই লক খোলা যায়।";
        }
        // This is read before the dismiss request, so the reply tells whether a guard was actually
        // showing.
        boolean wasGuarded = FloatingMiniBotService.isVoiceGuardActive();
        guard(FloatingMiniBotService.ACTION_DISMISS_VOICE_GUARD);
        Intent open = new Intent(ctx, MainActivity.class).putExtra("sf_unlock_request", true);
        // MainActivity is brought up either way, and the launch result does not change the reply.
        launch(open);
        return wasGuarded ? "লক খুলে দিয়েছি।" : "ফোন খোলা আছে।";
    }

    private void guard(String action) {
        // The running service's own context is preferred; the application context is the fallback.
        Context c = FloatingMiniBotService.getServiceContext();
        if (c == null) c = ctx;
        Intent i = new Intent(c, FloatingMiniBotService.class).setAction(action);
        try {
            // From Android O, startForegroundService is used. A failure to start the service is
            // swallowed, so lock and unlock go on without the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
        } catch (Exception ignored) {}
    }

    /** Starts an activity as a new task, through the accessibility service when it runs. */
    private boolean launch(Intent intent) {
        // When the accessibility service instance exists, the intent goes through
        // launchIntentPrivileged and true is returned without knowing whether the start worked.
        SmartFriendAccessibilityService acc = SmartFriendAccessibilityService.getInstance();
        if (acc != null) {
            acc.launchIntentPrivileged(intent, 0);
            return true;
        }
        try {
            // Needed because ctx is the application context, which cannot start an activity
            // outside a task. The flag is added to the caller's own intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Failures such as a missing activity return false, so callers can try a fallback or
            // give a failure reply.
            return false;
        }
    }

    private boolean granted(String permission) {
        // Checks only; no permission is ever requested here.
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Looks a contact up by name (contains, ignoring case) and returns {name, number}, or null. */
    private String[] findContact(String name) {
        // Without READ_CONTACTS this returns null, the same as no match, so callers that need to
        // tell the two apart check the permission themselves.
        if (!granted(Manifest.permission.READ_CONTACTS)) return null;
        String[] proj = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", new String[]{"%" + name + "%"}, null)) {
            // Only the first row is used, so for a contact with several numbers, or several
            // matching contacts, the cursor's first row wins.
            if (c != null && c.moveToFirst()) return new String[]{c.getString(0), c.getString(1)};
        } catch (Exception ignored) {}
        return null;
    }

    private String callContact(String name) {
        if (name.isEmpty()) return "কাকে কল করব, নামটা বলো।";
        // Checked here as well as in findContact, so the reply can say the permission is missing
        // rather than that no contact was found.
        if (!granted(Manifest.permission.READ_CONTACTS)) return "কন্টাক্ট পড়ার পারমিশন দেওয়া নেই।";
        String[] contact = findContact(name);
        if (contact == null) return "'" + name + "' নামে কোনো কন্টাক্ট পাইনি।";
        // Everything but digits and '+' is stripped, so "+1 (555) 010-0199" becomes
        // "+15550100199".
        Uri tel = Uri.parse("tel:" + contact[1].replaceAll("[^0-9+]", ""));
        boolean canCall = granted(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE the call starts at once. Without it, ACTION_DIAL only fills in the
        // dialer and needs no permission. The launch result is not checked.
        launch(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, tel));
        return (canCall ? "কল করছি: " : "ডায়ালার খুলেছি: ") + contact[0];
    }

    private String openContacts(String query) {
        // The plain contacts list is the default. A query that finds a contact switches to a phone
        // lookup on that contact's number. An unmatched query, or a missing permission, keeps the
        // plain list.
        Intent i = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        if (!query.isEmpty()) {
            String[] contact = findContact(query);
            if (contact != null) {
                i = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact[1])));
            }
        }
        return launch(i) ? "কন্টাক্ট খুলে দিয়েছি।" : "কন্টাক্ট অ্যাপ খোলা গেল না।";
    }

    private String openApp(String appName) {
        if (appName.isEmpty()) return "কোন অ্যাপ খুলব, নামটা বলো।";
        PackageManager pm = ctx.getPackageManager();
        // Spaces are removed and case is lowered on both sides, so "you tube" and "YouTube"
        // compare equal.
        String wanted = appName.toLowerCase(Locale.US).replace(" ", "");
        // Only apps with a launcher activity are searched, in the order the package manager
        // returns them; the first usable match wins.
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        for (ResolveInfo ri : apps) {
            String pkg = ri.activityInfo.packageName;
            String label = String.valueOf(ri.loadLabel(pm)).toLowerCase(Locale.US).replace(" ", "");
            // This app itself is skipped, so asking for it by name never reopens it.
            if (pkg.equals(ctx.getPackageName())) continue;
            // Three tests apply. The label may contain the request ("tube" finds "youtube"), the
            // request may contain a non-empty label ("openyoutube" finds "youtube"), or the
            // package name may contain the request. && binds tighter than ||, so the emptiness
            // test guards only the middle one.
            if (label.contains(wanted) || wanted.contains(label) && !label.isEmpty() || pkg.toLowerCase(Locale.US).contains(wanted)) {
                Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
                // A package with no launch intent is passed over, and the search goes on.
                if (launchIntent == null) continue;
                // A failed launch stops the search and falls through to the not-found reply.
                if (!launch(launchIntent)) break;
                FloatingMiniBotService.ensureOverlayShownForExternalApp(ctx);
                return String.valueOf(ri.loadLabel(pm)) + " খুলে দিয়েছি।";
            }
        }
        return "'" + appName + "' নামে কোনো অ্যাপ ফোনে পাইনি।";
    }

    private String closeApp() {
        SmartFriendAccessibilityService acc = SmartFriendAccessibilityService.getInstance();
        String last = SmartFriendAccessibilityService.getLastExternalPkg();
        // Through the accessibility service, the reply names the last external package when one is
        // known. Without the service, or when it reports failure, a home intent is launched and
        // its result is ignored.
        if (acc != null && acc.exitForegroundAppToHome()) {
            return "অ্যাপটি বন্ধ করে হোম স্ক্রিনে নিয়ে এসেছি" + (last == null || last.isEmpty() ? "।" : " (" + last + ")।");
        }
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        return "হোম স্ক্রিনে নিয়ে এসেছি।";
    }

    private String playYoutube(String query) {
        if (query.isEmpty()) return "কী চালাব, বলো।";
        // The search is aimed at the YouTube package with a query extra. If no activity resolves
        // it, a results URL with the encoded query is opened instead, for any browser to handle.
        Intent yt = new Intent(Intent.ACTION_SEARCH).setPackage("com.google.android.youtube").putExtra("query", query);
        if (ctx.getPackageManager().resolveActivity(yt, 0) == null) {
            yt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(query)));
        }
        return launch(yt) ? "ইউটিউবে চালাচ্ছি: " + query : "ইউটিউব খোলা গেল না।";
    }

    private String searchGoogle(String query) {
        if (query.isEmpty()) return "কী খুঁজব, বলো।";
        // Uri.encode escapes spaces and symbols, so the whole query stays in the single q
        // parameter.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)));
        return launch(i) ? "গুগলে খুঁজছি: " + query : "ব্রাউজার খোলা গেল না।";
    }

    private String controlPhone(JSONObject args) throws Exception {
        // Matching ignores case. Every volume action below works on the music stream.
        String action = args.optString("action", "").toLowerCase(Locale.US);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        switch (action) {
            case "volume_up":
            case "volume_down": {
                // One step is a fifth of the range, at least 1. With max 15 the step is 3, so
                // volume 13 plus a step is clamped to 15 and reported as 100%.
                int step = Math.max(1, max / 5) * ("volume_up".equals(action) ? 1 : -1);
                int v = Math.max(0, Math.min(max, am.getStreamVolume(AudioManager.STREAM_MUSIC) + step));
                am.setStreamVolume(AudioManager.STREAM_MUSIC, v, AudioManager.FLAG_SHOW_UI);
                // Integer division rounds down, so level 7 of 15 is reported as 46%.
                return "ভলিউম এখন " + (v * 100 / max) + "%";
            }
            case "volume_set": {
                // Each non-digit is replaced by '0' before parsing, and the result is clamped to
                // 0..100, so "150" becomes 100. A digit string too long for int makes parseInt
                // throw, and invoke reports it.
                int pct = Math.max(0, Math.min(100, Integer.parseInt(args.optString("value", "50").replaceAll("[^0-9]", "0"))));
                // The percent is scaled to the stream's range and rounded: 50% of max 15 is 7.5,
                // which becomes level 8.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * pct / 100f), AudioManager.FLAG_SHOW_UI);
                return "ভলিউম " + pct + "% করে দিয়েছি।";
            }
            case "mute":
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                return "ভলিউম বন্ধ করে দিয়েছি।";
            case "torch_on":
            case "torch_off": {
                CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
                // Only the first camera that reports a flash unit is switched. setTorchMode can
                // throw CameraAccessException, which invoke turns into a reply.
                for (String id : cm.getCameraIdList()) {
                    Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (Boolean.TRUE.equals(flash)) {
                        cm.setTorchMode(id, "torch_on".equals(action));
                        return "torch_on".equals(action) ? "টর্চ জ্বালিয়ে দিয়েছি।" : "টর্চ নিভিয়ে দিয়েছি।";
                    }
                }
                return "এই ফোনে টর্চ পাইনি।";
            }
            case "set_alarm": {
                String h = args.optString("hour", "").trim();
                if (h.isEmpty()) return "কখন অ্যালার্ম দেব, সময়টা বলো।";
                // Hour and minute are passed on as parsed, without range checks. A non-numeric
                // value throws and is caught by invoke. An empty minute counts as 0.
                int hour = Integer.parseInt(h);
                int minute = Integer.parseInt(args.optString("minute", "0").trim().isEmpty() ? "0" : args.optString("minute", "0").trim());
                // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its own
                // screen.
                Intent i = new Intent(AlarmClock.ACTION_SET_ALARM)
                        .putExtra(AlarmClock.EXTRA_HOUR, hour)
                        .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                // %02d pads both parts, so hour 7 and minute 5 read "07:05".
                return launch(i) ? String.format(Locale.US, "%02d:%02d এ অ্যালার্ম দিয়েছি।", hour, minute) : "অ্যালার্ম দেওয়া গেল না।";
            }
            default:
                return "এই ফোন নিয়ন্ত্রণটি চিনি না: " + action;
        }
    }

    private String sendMessage(String app, String contact, String message) {
        if (contact.isEmpty()) return "কাকে পাঠাব, বলো।";
        // Digits and '+' are pulled from the contact text. Fewer than five such characters means
        // the text is treated as a name and looked up, so "office" yields "" and triggers a
        // lookup, while "12345" is used directly as a number.
        String number = contact.replaceAll("[^0-9+]", "");
        String who = contact;
        if (number.length() < 5) {
            String[] found = findContact(contact);
            // findContact returns null both for no match and for no permission, so the permission
            // is checked again to pick the right reply.
            if (found == null) return granted(Manifest.permission.READ_CONTACTS)
                    ? "'" + contact + "' নামে কোনো কন্টাক্ট পাইনি।" : "কন্টাক্ট পড়ার পারমিশন দেওয়া নেই।";
            who = found[0];
            number = found[1].replaceAll("[^0-9+]", "");
        }
        Intent i;
        if (app.toLowerCase(Locale.US).contains("whatsapp")) {
            // The wa.me link takes the number without '+', with the message URL-encoded as the
            // text parameter.
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number.replace("+", "") + "?text=" + Uri.encode(message)));
            i.setPackage("com.whatsapp");
            // If the WhatsApp package cannot handle the link, the package restriction is dropped
            // so that any handler, such as a browser, may open it.
            if (ctx.getPackageManager().resolveActivity(i, 0) == null) i.setPackage(null);
        } else {
            // smsto with sms_body only opens a filled-in composer; nothing is sent here, and the
            // user still presses send, as the reply says.
            i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)).putExtra("sms_body", message);
        }
        return launch(i) ? who + "-কে মেসেজ লিখে দিয়েছি, শুধু পাঠান চাপুন।" : "মেসেজ অ্যাপ খোলা গেল না।";
    }

    private String dailyNotes() {
        // Reads the notes array from the stored memory JSON. Entries that are not objects are
        // skipped, and a missing time or note field prints as empty text.
        JSONArray notes = memory.load().optJSONArray("notes");
        if (notes == null || notes.length() == 0) return "কোনো নোট সেভ করা নেই।";
        StringBuilder sb = new StringBuilder("সেভ করা নোট:");
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            if (n != null) sb.append("\n- ").append(n.optString("time")).append(": ").append(n.optString("note"));
        }
        return sb.toString();
    }
}
