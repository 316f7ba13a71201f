/*
 * Stand-in for the vendor's relay (CLOUD_RELAY_URL, the ads feed and the update download). It is
 * also the licence server, so verify_license always refuses. telemetry_ping answers not blocked
 * with a newer release entry; remote_push hands the command to the paired PC stand-in and
 * remote_status answers pending once, then that command's result.
 */
package com.galnorel.smartfriend.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class RelayStandIn {

    public static final String UPDATE_URL = "https://relay.example/downloads/smartfriend_update.apk";
    static final int UPDATE_SIZE = 256 * 1024;

    private final PcStandIn pc;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<String, String[]> commands = new ConcurrentHashMap<>();
    /** Every relay action the app posted, in order. */
    public final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    /** When false the ads feed is down (HTTP 503), so the app shows its fallback list. */
    public volatile boolean adsUp = true;

    RelayStandIn(PcStandIn pc) {
        this.pc = pc;
    }

    MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (path.endsWith("/wp-json/bm/v1/ads")) {
            if (!adsUp) return new MockResponse().setResponseCode(503).setBody("down");
            JSONArray ads = new JSONArray()
                    .put(new JSONObject().put("text", "Smart Pro Monthly — বিজ্ঞাপনমুক্ত").put("tag", "NEW").put("url", "https://relay.example/index.php/checkout/?plan=pro_monthly"))
                    .put(new JSONObject().put("text", "Smart Friend PC").put("tag", "OUR APP").put("url", "https://relay.example/index.php/apps/"));
            return json(ads.toString());
        }
        if (path.startsWith("/downloads/")) {
            byte[] file = new byte[UPDATE_SIZE];
            for (int i = 0; i < file.length; i++) file[i] = (byte) i;
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(new Buffer().write(file));
        }
        if (!path.endsWith("/wp-json/bm/v1/relay") || !"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(404).setBody("{\"ok\":false}");
        }
        JSONObject req = new JSONObject(request.getBody().readUtf8());
        actions.add(req);
        JSONObject res = new JSONObject();
        switch (req.optString("action")) {
            case "telemetry_ping":
                res.put("ok", true).put("blocked", false).put("release", new JSONObject()
                        .put("android_version_code", 301).put("android_version", "3.0.1")
                        .put("android_url", UPDATE_URL).put("playstore_url", "")
                        .put("release_notes", "ছোটখাটো উন্নতি"));
                break;
            case "tamper_alert":
                res.put("ok", true).put("logged", req.optString("reason"));
                break;
            case "verify_license":
                res.put("valid", false).put("message", "এই লাইসেন্স কী যাচাই করা যায়নি।");
                break;
            case "remote_push": {
                if (!pc.accepts(req.optString("pair_code"), req.optString("pair_secret"))) {
                    return json(res.put("ok", false).put("message", "pair mismatch").toString()).setResponseCode(403);
                }
                String id = "cmd-" + nextId.getAndIncrement();
                commands.put(id, new String[]{req.optString("command_text"), req.optString("action_type"), null});
                res.put("ok", true).put("command_id", id);
                break;
            }
            case "remote_status": {
                String[] cmd = commands.get(req.optString("command_id"));
                if (cmd == null || !pc.accepts(req.optString("pair_code"), req.optString("pair_secret"))) {
                    res.put("data", new JSONObject().put("status", "failed").put("result_text", "command not found"));
                } else if (cmd[2] == null) {
                    cmd[2] = pc.run("cloud", cmd[0], cmd[1]);
                    res.put("data", new JSONObject().put("status", "pending"));
                } else {
                    res.put("data", new JSONObject().put("status", "done").put("result_text", cmd[2]));
                }
                break;
            }
            default:
                res.put("ok", false).put("message", "unknown action");
        }
        return json(res.toString());
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
