/*
 * Stand-in for the paired Windows PC. The real PC program commands its own machine, which is not
 * rebuilt here: this one checks the pair code and PIN, records each command and answers that it
 * ran. It serves POST /remote/cmd on the LAN URL, and Discovery answers "SF_DISCOVER:<CODE>" on
 * UDP port 8766 of 127.0.0.1 with that URL.
 */
package com.galnorel.smartfriend.stubs;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class PcStandIn {

    private final String pairCode;
    private final String pin;
    /** The commands that ran, as "via: command / quick action". */
    public final List<String> ran = new CopyOnWriteArrayList<>();

    PcStandIn(String pairCode, String pin) {
        this.pairCode = pairCode;
        this.pin = pin;
    }

    boolean accepts(String code, String secret) {
        return pairCode.equalsIgnoreCase(code) && pin.equals(secret);
    }

    /** Runs one command and returns the PC's reply text. */
    String run(String via, String command, String quickAction) {
        String what = quickAction == null || quickAction.isEmpty() ? command : quickAction + (command.isEmpty() ? "" : ": " + command);
        ran.add(via + ": " + what);
        return "পিসিতে করা হয়েছে: " + what;
    }

    MockResponse handle(RecordedRequest request) throws Exception {
        if (!"POST".equals(request.getMethod()) || !"/remote/cmd".equals(request.getRequestUrl().encodedPath())) {
            return new MockResponse().setResponseCode(404).setBody("{\"ok\":false,\"message\":\"not found\"}");
        }
        JSONObject req = new JSONObject(request.getBody().readUtf8());
        JSONObject res = new JSONObject();
        if (!accepts(req.optString("pair_code"), req.optString("pin"))) {
            res.put("ok", false).put("message", "Pair code বা PIN ভুল");
            return new MockResponse().setResponseCode(403).setBody(res.toString());
        }
        res.put("ok", true).put("reply", run("lan", req.optString("command"), req.optString("quick_action")));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(res.toString());
    }

    /** Answers discovery on 127.0.0.1:8766 for one pair code with the PC's base URL, until closed. */
    public static final class Discovery implements AutoCloseable {
        private final DatagramSocket socket;

        public Discovery(String pairCode, String baseUrl) throws Exception {
            socket = new DatagramSocket(8766, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                byte[] buf = new byte[512];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        socket.receive(in);
                        String msg = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
                        if (!msg.equalsIgnoreCase("SF_DISCOVER:" + pairCode)) continue;
                        byte[] out = baseUrl.getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    } catch (Exception ignored) {}
                }
            }, "pc-discovery");
            t.setDaemon(true);
            t.start();
        }

        @Override public void close() {
            socket.close();
        }
    }
}
