/*
 * Stand-in for the Gemini generateContent API (a language model can't be had here). It checks the
 * key and the model, answers with a functionCall when the user's last text asks for one of the
 * tools declared in the request, with a short text made from the tool results after a function
 * response, and with a text reply built from the request otherwise.
 */
package com.galnorel.smartfriend.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class GeminiStandIn {

    static final Set<String> MODELS = new HashSet<>(java.util.Arrays.asList(
            "gemini-2.5-flash-lite", "gemini-2.5-flash", "gemini-2.0-flash"));

    /** A well-formed key: "AIza" and 35 more key characters. */
    static boolean validKey(String key) {
        return key != null && key.matches("AIza[0-9A-Za-z_-]{35}");
    }

    static MockResponse error(int code, String status, String message) throws Exception {
        String body = new JSONObject().put("error", new JSONObject().put("code", code).put("status", status).put("message", message)).toString();
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        Matcher m = Pattern.compile("/v1beta/models/([^:/]+):generateContent").matcher(path);
        if (!m.matches()) return error(404, "NOT_FOUND", "Unknown method " + path);
        if (!validKey(request.getRequestUrl().queryParameter("key"))) {
            return error(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
        }
        if (!MODELS.contains(m.group(1))) return error(404, "NOT_FOUND", "models/" + m.group(1) + " is not found");
        JSONObject req = new JSONObject(request.getBody().readUtf8());
        JSONObject reply = answer(req);
        JSONObject body = new JSONObject().put("candidates", new JSONArray().put(
                new JSONObject().put("content", reply.put("role", "model")).put("finishReason", "STOP")));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    JSONObject answer(JSONObject req) throws Exception {
        JSONArray contents = req.getJSONArray("contents");
        JSONObject last = contents.getJSONObject(contents.length() - 1);
        JSONArray parts = last.getJSONArray("parts");
        StringBuilder results = new StringBuilder();
        String userText = "";
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.getJSONObject(i);
            JSONObject fr = p.optJSONObject("functionResponse");
            if (fr != null) results.append(fr.optJSONObject("response") == null ? "" : fr.getJSONObject("response").optString("result")).append(' ');
            else userText += p.optString("text");
        }
        if (results.length() > 0) return textParts("হয়ে গেছে। " + results.toString().trim());
        Set<String> declared = new HashSet<>();
        JSONArray tools = req.optJSONArray("tools");
        for (int t = 0; tools != null && t < tools.length(); t++) {
            JSONArray decls = tools.getJSONObject(t).optJSONArray("functionDeclarations");
            for (int i = 0; decls != null && i < decls.length(); i++) declared.add(decls.getJSONObject(i).getString("name"));
        }
        JSONObject call = pickTool(userText, declared);
        if (call != null) {
            return new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("functionCall", call)));
        }
        String persona = req.optJSONObject("systemInstruction") != null && req.toString().contains("সুমন") ? "সুমন" : "আশা";
        return textParts("আমি " + persona + ", তোমার কথা শুনলাম: \"" + userText.trim() + "\"। বলো, আর কী করতে পারি?");
    }

    private static JSONObject textParts(String text) throws Exception {
        return new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", text)));
    }

    /** Text after the first ':' if any, else after the keyword, else the whole text. */
    private static String rest(String text, String lower, String keyword) {
        int colon = text.indexOf(':');
        if (colon >= 0) return text.substring(colon + 1).trim();
        int at = lower.indexOf(keyword);
        String after = at >= 0 ? text.substring(at + keyword.length()).trim() : text.trim();
        return after.isEmpty() ? text.trim() : after;
    }

    /** Matches the user's words to a declared tool; the arguments come from the same words. */
    static JSONObject pickTool(String text, Set<String> declared) throws Exception {
        String t = text.toLowerCase(Locale.ROOT);
        String name = null;
        JSONObject args = new JSONObject();
        if (t.contains("unlock") || t.contains("open the lock") || t.contains("লক খোল")) name = "unlock_phone";
        else if (t.contains("lock the phone") || t.contains("লক কর")) name = "lock_phone";
        else if (t.contains("note") || t.contains("নোট")) {
            if (t.contains("save") || t.contains("সেভ") || t.contains("লিখে")) { name = "save_daily_note"; args.put("note", rest(text, t, "note")); }
            else name = "get_daily_notes";
        }
        else if (t.contains("my name is") || t.contains("আমার নাম")) { name = "set_user_name"; args.put("name", rest(text, t, t.contains("my name is") ? "my name is" : "আমার নাম")); }
        else if (t.contains("remember") || t.contains("মনে রাখ")) { name = "remember_about_user"; args.put("fact", rest(text, t, "remember")); }
        else if (t.contains("volume") || t.contains("ভলিউম")) {
            name = "control_phone";
            Matcher n = Pattern.compile("(\\d+)").matcher(t);
            if (n.find()) args.put("action", "volume_set").put("value", n.group(1));
            else args.put("action", t.contains("down") || t.contains("কম") ? "volume_down" : "volume_up");
        }
        else if (t.contains("torch") || t.contains("টর্চ")) { name = "control_phone"; args.put("action", t.contains("off") || t.contains("বন্ধ") ? "torch_off" : "torch_on"); }
        else if (t.contains("alarm") || t.contains("অ্যালার্ম")) {
            name = "control_phone";
            Matcher n = Pattern.compile("(\\d{1,2})(?::(\\d{2}))?").matcher(t);
            args.put("action", "set_alarm");
            if (n.find()) args.put("hour", n.group(1)).put("minute", n.group(2) == null ? "0" : n.group(2));
        }
        else if (t.contains("whatsapp") || t.contains("sms") || t.contains("message") || t.contains("মেসেজ")) {
            name = "send_message_app";
            Matcher n = Pattern.compile("(?:to|কে)\\s+(\\S+)").matcher(text);
            args.put("app", t.contains("whatsapp") ? "whatsapp" : "sms").put("contact", n.find() ? n.group(1) : "").put("message", rest(text, t, "message"));
        }
        else if (t.contains("youtube") && (t.contains("play") || t.contains("চালাও") || t.contains("গান"))) { name = "play_youtube"; args.put("query", rest(text, t, "play")); }
        else if (t.contains("search") || t.contains("google") || t.contains("খোঁজ")) { name = "search_google"; args.put("query", rest(text, t, "search")); }
        else if (t.startsWith("call ") || t.contains(" কল ")) { name = "call_contact"; args.put("name", rest(text, t, "call")); }
        else if (t.contains("contacts") || t.contains("কন্টাক্ট")) name = "open_contacts";
        else if (t.contains("settings") || t.contains("সেটিংস")) { name = "open_settings"; args.put("page", rest(text, t, "settings")); }
        else if (t.startsWith("close") || t.contains("বন্ধ কর")) name = "close_app";
        else if (t.startsWith("open ") || t.contains("খোলো")) { name = "open_app"; args.put("app_name", rest(text, t, "open")); }
        else if (t.contains("time") || t.contains("battery") || t.contains("সময়") || t.contains("ব্যাটারি")) name = "get_phone_status";
        if (name == null || !declared.contains(name)) return null;
        return new JSONObject().put("name", name).put("args", args);
    }
}
