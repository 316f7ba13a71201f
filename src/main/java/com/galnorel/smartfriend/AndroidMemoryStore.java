/*
 * Keeps a companion chat app's per-user memory in one JSON file in app-private storage: the user's
 * name and nickname, long-term facts, recent conversation turns, short-term focus topics, notes
 * and a mood record. Every mutator follows the same cycle under one lock: it loads the whole file,
 * changes one field or array, trims it to a fixed cap and writes the whole object back. appendTurn
 * also adjusts the mood from user text. buildPromptContext reads everything back into a block of
 * instructions and memory lines for a model prompt.
 */
package com.galnorel.smartfriend;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidMemoryStore {
    private static final String FILE_NAME = "sf_android_memory.json";
    private final File file;
    /**
     * Guards every load-modify-save cycle; Java monitors are reentrant, so mutators already
     * holding it can call load and save, which lock it again.
     */
    private final Object lock = new Object();

    public AndroidMemoryStore(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Builds the empty record returned whenever the file is missing, empty or unparsable, with
     * mood starting at affection 85 and hurt 0.
     */
    private JSONObject defaultObj() {
        JSONObject o = new JSONObject();
        try {
            o.put("user_name", "");
            o.put("nickname", "");
            o.put("relationship_mode", "companion");
            o.put("facts", new JSONArray());
            o.put("short_term_turns", new JSONArray());
            o.put("st_focus", new JSONArray());
            o.put("notes", new JSONArray());
            o.put("mood", new JSONObject().put("state", "affectionate").put("affection", 85).put("hurt", 0));
        } catch (Exception ignore) {}
        return o;
    }

    public JSONObject load() {
        synchronized (lock) {
            if (!file.exists()) return defaultObj();
            try (FileInputStream in = new FileInputStream(file)) {
                // Reads at most 512 KiB with a single read call; for a 1 MiB file the buffer is
                // 524288 bytes.
                byte[] buf = new byte[(int) Math.min(512 * 1024, file.length())];
                int n = in.read(buf);
                // An empty file gives n of 0 or -1 and falls back to the defaults.
                if (n <= 0) return defaultObj();
                JSONObject obj = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
                // Adds any array or mood block absent from the file, so mutators can call
                // getJSONArray and getJSONObject on these keys without a missing-key exception;
                // user_name and nickname are not added, which is why readers use optString for
                // them.
                if (!obj.has("facts")) obj.put("facts", new JSONArray());
                if (!obj.has("short_term_turns")) obj.put("short_term_turns", new JSONArray());
                if (!obj.has("st_focus")) obj.put("st_focus", new JSONArray());
                if (!obj.has("notes")) obj.put("notes", new JSONArray());
                if (!obj.has("mood")) {
                    obj.put("mood", new JSONObject().put("state", "affectionate").put("affection", 85).put("hurt", 0));
                }
                return obj;
            } catch (Exception e) {
                return defaultObj();
            }
        }
    }

    /**
     * Writes the serialized object to a temporary file and renames it over the memory file, so a
     * save cut short leaves the previous file whole; returns false when the change was not saved.
     */
    private boolean save(JSONObject obj) {
        synchronized (lock) {
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(obj.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignore) { return false; }
            return tmp.renameTo(file);
        }
    }

    /**
     * Only non-blank arguments are stored, trimmed; a null or blank argument keeps its stored
     * value, so a call can update the nickname alone.
     */
    public void setUserName(String name, String nickname) {
        synchronized (lock) {
            JSONObject o = load();
            try {
                if (name != null && !name.trim().isEmpty()) o.put("user_name", name.trim());
                if (nickname != null && !nickname.trim().isEmpty()) o.put("nickname", nickname.trim());
                save(o);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Returns an empty string for blank input, a duplicate message when the trimmed fact already
     * exists ignoring case, a failure message when the file could not be written, and otherwise a
     * confirmation ending with the fact.
     */
    public String addFact(String fact) {
        if (fact == null || fact.trim().isEmpty()) return "";
        final String clean = fact.trim();
        synchronized (lock) {
            JSONObject o = load();
            try {
                JSONArray facts = o.getJSONArray("facts");
                for (int i = 0; i < facts.length(); i++) {
                    if (clean.equalsIgnoreCase(facts.getString(i))) {
                        return "এই তথ্যটি আগে থেকেই মনে রাখা আছে।";
                    }
                }
                // Appends the new fact, then removes entries from index 0 until at most 80 remain,
                // so adding an 81st fact evicts the oldest one.
                facts.put(clean);
                while (facts.length() > 80) facts.remove(0);
                o.put("facts", facts);
                if (!save(o)) return "তথ্যটি সেভ করা যায়নি।";
            } catch (Exception ignore) {}
        }
        return "মনে রেখেছি: " + clean;
    }

    /**
     * Removes every fact exactly equal to the argument, case-sensitive and untrimmed, by
     * rebuilding the array; a null argument matches nothing.
     */
    public void deleteFact(String fact) {
        synchronized (lock) {
            JSONObject o = load();
            try {
                JSONArray facts = o.getJSONArray("facts");
                JSONArray next = new JSONArray();
                for (int i = 0; i < facts.length(); i++) {
                    String f = facts.getString(i);
                    if (!f.equals(fact)) next.put(f);
                }
                o.put("facts", next);
                save(o);
            } catch (Exception ignore) {}
        }
    }

    public void addShortTermFocus(String topic) {
        if (topic == null || topic.trim().isEmpty()) return;
        synchronized (lock) {
            JSONObject o = load();
            try {
                JSONArray sf = o.getJSONArray("st_focus");
                // Each entry is prefixed with a 12-hour device-local time, such as "[03:07 PM]
                // topic", and only the 10 newest entries are kept.
                String timeTxt = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date());
                String entry = "[" + timeTxt + "] " + topic.trim();
                sf.put(entry);
                while (sf.length() > 10) sf.remove(0);
                o.put("st_focus", sf);
                save(o);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Empties recent turns and focus topics while keeping the name, facts, notes and mood.
     */
    public void clearShortTermMemory() {
        synchronized (lock) {
            JSONObject o = load();
            try {
                o.put("short_term_turns", new JSONArray());
                o.put("st_focus", new JSONArray());
                save(o);
            } catch (Exception ignore) {}
        }
    }

    public void appendTurn(String role, String text) {
        if (text == null || text.trim().isEmpty()) return;
        synchronized (lock) {
            JSONObject o = load();
            try {
                // Mood changes only for turns whose role is exactly "user", and it changes before
                // the turn is stored, so one save persists both.
                if ("user".equals(role)) updateMoodInternal(o, text);

                JSONArray turns = o.getJSONArray("short_term_turns");
                String timeStamp = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date());
                // Each turn stores the role as given, the trimmed text and a 12-hour time stamp;
                // the array is capped at the 24 newest turns.
                turns.put(new JSONObject().put("role", role).put("text", text.trim()).put("ts", timeStamp));
                while (turns.length() > 24) turns.remove(0);
                o.put("short_term_turns", turns);
                save(o);
            } catch (Exception ignore) {}
        }
    }

    // Adjusts affection, hurt and state from harsh or affectionate words in the user's message.
    private void updateMoodInternal(JSONObject o, String text) {
        try {
            // Lowercasing with Locale.US lets the English keywords match in any case; the Bengali
            // keywords are unaffected.
            String t = text.toLowerCase(Locale.US);
            JSONObject mood = o.getJSONObject("mood");
            int affection = mood.optInt("affection", 85);
            int hurt = mood.optInt("hurt", 0);
            // The state resets to affectionate on every call, so a message with no keywords while
            // hurt is 0 leaves the mood affectionate.
            String state = "affectionate";

            String[] badWords = {"বাজে", "বিরক্ত", "চুপ কর", "ফালতু", "দূর হ", "stupid", "shut up", "useless", "bekaar", "bakwas"};
            String[] goodWords = {"ভালোবাসি", "সোনা", "জান", "আশা", "সুমন", "সরি", "মাফ", "love you", "sorry", "sweet", "pyaar"};

            boolean hasBad = false;
            for (String w : badWords) if (t.contains(w)) { hasBad = true; break; }

            boolean hasGood = false;
            // A keyword followed by a vowel sign is part of another word, as জান in জানি (I know).
            for (String w : goodWords) if (java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(w) + "(?!\\p{M})").matcher(t).find()) { hasGood = true; break; }

            // A harsh keyword wins even when affectionate words are also present: from affection
            // 85 and hurt 0 it gives hurt 35, affection 73 and state hurt. Affection never drops
            // below 20, and hurt never rises above 100.
            if (hasBad) {
                hurt = Math.min(100, hurt + 35);
                affection = Math.max(20, affection - 12);
                state = "hurt";
            } else if (hasGood) {
                hurt = Math.max(0, hurt - 45);
                affection = Math.min(100, affection + 10);
                // From hurt 35, an affectionate message gives hurt 0 and state affectionate; only
                // a hurt above 60 leaves more than 15 and yields caring.
                state = hurt > 15 ? "caring" : state;
            } else if (hurt > 0) {
                // A neutral message heals 15 hurt per turn: 35 becomes 20, which is not above 20,
                // so the state is caring; 70 becomes 55 and the state stays hurt.
                hurt = Math.max(0, hurt - 15);
                state = hurt > 20 ? "hurt" : "caring";
            }

            mood.put("affection", affection).put("hurt", hurt).put("state", state);
            o.put("mood", mood);
        } catch (Exception ignore) {}
    }

    /**
     * Blank input is rejected with a message and nothing is saved; a failed write gives a failure
     * message; otherwise the trimmed note is returned inside a confirmation.
     */
    public String addNote(String note) {
        if (note == null || note.trim().isEmpty()) return "খালি নোট সেভ করা যায়নি।";
        final String clean = note.trim();
        synchronized (lock) {
            JSONObject o = load();
            try {
                JSONArray notes = o.getJSONArray("notes");
                String timeTxt = new SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(new Date());
                // The id is the current epoch milliseconds as text, and deleteNote accepts it in
                // place of the note text.
                JSONObject noteObj = new JSONObject()
                        .put("id", String.valueOf(System.currentTimeMillis()))
                        .put("time", timeTxt)
                        .put("note", clean);
                // Only the 50 newest notes are kept.
                notes.put(noteObj);
                while (notes.length() > 50) notes.remove(0);
                o.put("notes", notes);
                if (!save(o)) return "নোটটি সেভ করা যায়নি।";
            } catch (Exception ignore) {}
        }
        return "নোটটি সেভ করে রেখেছি: " + clean;
    }

    public void deleteNote(String noteIdOrText) {
        synchronized (lock) {
            JSONObject o = load();
            try {
                JSONArray notes = o.getJSONArray("notes");
                JSONArray next = new JSONArray();
                for (int i = 0; i < notes.length(); i++) {
                    JSONObject n = notes.getJSONObject(i);
                    // A note is dropped when either its id or its exact note text equals the
                    // argument, so every note with that text is removed at once.
                    if (!n.optString("id").equals(noteIdOrText) && !n.optString("note").equals(noteIdOrText)) {
                        next.put(n);
                    }
                }
                o.put("notes", next);
                save(o);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Builds the prompt from one loaded snapshot, with sections in a fixed order: name, mood, the
     * last 12 facts, the last 6 focus entries and the last 6 turns. Each section is skipped when
     * it is empty.
     */
    public String buildPromptContext() {
        JSONObject o = load();
        StringBuilder sb = new StringBuilder();
        String name = o.optString("user_name", "");
        String nick = o.optString("nickname", "");
        // The nickname is shown only together with a name; a nickname alone produces no name line.
        if (!name.isEmpty()) {
            sb.append("ইউজারের নাম: ").append(name);
            if (!nick.isEmpty()) sb.append(" (ডাকনাম: ").append(nick).append(")");
            sb.append("। ভালোবাসা দিয়ে নাম ধরে ডাকবে।\n");
        }

        JSONObject mood = o.optJSONObject("mood");
        if (mood != null) {
            String state = mood.optString("state", "affectionate");
            int hurt = mood.optInt("hurt", 0);
            sb.append("মনের অবস্থা: ").append(state).append(" (ভালোবাসা=").append(mood.optInt("affection", 85)).append(", অভিমান=").append(hurt).append(")। ");
            // Hurt above 20 selects the hurt-tone instruction, the same threshold
            // updateMoodInternal uses for the hurt state; otherwise the affectionate instruction
            // is added.
            if (hurt > 20) {
                sb.append("ইউজারের রূঢ় কথায় তুমি মনে কষ্ট পেয়েছো—নরম অভিমানী সুরে কথা বলো, ভালোবাসলে অভিমান ভাঙবে।\n");
            } else {
                sb.append("অসীম ভালোবাসা, আদর ও যত্ন দিয়ে কথা বলো।\n");
            }
        }

        JSONArray facts = o.optJSONArray("facts");
        if (facts != null && facts.length() > 0) {
            sb.append("দীর্ঘমেয়াদি স্মৃতি (Long-Term Memory):\n");
            // With 30 facts the loop starts at index 18 and emits facts 18 through 29.
            int start = Math.max(0, facts.length() - 12);
            for (int i = start; i < facts.length(); i++) {
                sb.append("- ").append(facts.optString(i)).append("\n");
            }
        }

        JSONArray sf = o.optJSONArray("st_focus");
        if (sf != null && sf.length() > 0) {
            sb.append("স্বল্পমেয়াদি স্মৃতি (Short-Term ST-Memory — সাম্প্রতিক কাজ):\n");
            int start = Math.max(0, sf.length() - 6);
            for (int i = start; i < sf.length(); i++) {
                sb.append("- ").append(sf.optString(i)).append("\n");
            }
        }

        JSONArray stm = o.optJSONArray("short_term_turns");
        if (stm != null && stm.length() > 0) {
            sb.append("সাম্প্রতিক কথোপকথন:\n");
            // Entries that are not objects are skipped, and each emitted line is the role, a colon
            // and the text, without the stored time stamp.
            int start = Math.max(0, stm.length() - 6);
            for (int i = start; i < stm.length(); i++) {
                JSONObject turn = stm.optJSONObject(i);
                if (turn != null) {
                    sb.append(turn.optString("role")).append(": ").append(turn.optString("text")).append("\n");
                }
            }
        }
        return sb.toString();
    }
}
