/*
 * Stand-in for the Gemini Live API WebSocket (BidiGenerateContent). It answers the setup, takes
 * realtimeInput audio, and once half a second of it has come, asks for one tool call (the first
 * declared tool that needs no arguments) and then replies: an input transcription of what it
 * received, the received audio resampled to 24 kHz as the spoken reply, an output transcription
 * with the tool's result, and turnComplete. Audio that comes while the reply plays interrupts it.
 */
package com.galnorel.smartfriend.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class LiveStandIn {

    static final int REPLY_AFTER_BYTES = 16_000;

    /** Every message the app sent, in order, for the start's print-out and the tests. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Every message the stand-in sent. */
    public final List<JSONObject> sent = new CopyOnWriteArrayList<>();

    MockResponse upgrade(RecordedRequest request) throws Exception {
        if (!GeminiStandIn.validKey(request.getRequestUrl().queryParameter("key"))) {
            return GeminiStandIn.error(400, "INVALID_ARGUMENT", "API key not valid.");
        }
        return new MockResponse().withWebSocketUpgrade(new Session());
    }

    private final class Session extends WebSocketListener {
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private String toolName;
        private String toolResult = "";
        private boolean toolAsked;
        private long replyUntil;

        private void send(WebSocket ws, JSONObject o) throws Exception {
            sent.add(o);
            ws.send(okio.ByteString.encodeUtf8(o.toString()));
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override public void onMessage(WebSocket ws, String text) {
            try {
                handle(ws, text);
            } catch (Exception e) {
                ws.close(1011, "stand-in error: " + e.getMessage());
            }
        }

        private void handle(WebSocket ws, String text) throws Exception {
            JSONObject msg = new JSONObject(text);
            received.add(msg);
            if (msg.has("setup")) {
                JSONObject setup = msg.getJSONObject("setup");
                if (!setup.optString("model").startsWith("models/")) {
                    ws.close(1007, "Invalid model");
                    return;
                }
                JSONArray tools = setup.optJSONArray("tools");
                JSONArray decls = tools == null || tools.length() == 0 ? null : tools.getJSONObject(0).optJSONArray("functionDeclarations");
                for (int i = 0; decls != null && i < decls.length() && toolName == null; i++) {
                    if (!decls.getJSONObject(i).has("parameters")) toolName = decls.getJSONObject(i).getString("name");
                }
                send(ws, new JSONObject().put("setupComplete", new JSONObject()));
                return;
            }
            if (msg.has("toolResponse")) {
                JSONArray rs = msg.getJSONObject("toolResponse").getJSONArray("functionResponses");
                toolResult = rs.getJSONObject(0).getJSONObject("response").optString("result");
                reply(ws);
                return;
            }
            JSONObject in = msg.optJSONObject("realtimeInput");
            if (in == null || in.optJSONObject("audio") == null) return;
            if (System.currentTimeMillis() < replyUntil) {
                replyUntil = 0;
                send(ws, new JSONObject().put("serverContent", new JSONObject().put("interrupted", true)));
            }
            byte[] pcm = Base64.getDecoder().decode(in.getJSONObject("audio").getString("data"));
            audio.write(pcm, 0, pcm.length);
            if (audio.size() < REPLY_AFTER_BYTES) return;
            if (!toolAsked && toolName != null) {
                toolAsked = true;
                send(ws, new JSONObject().put("toolCall", new JSONObject().put("functionCalls", new JSONArray()
                        .put(new JSONObject().put("id", "call-1").put("name", toolName).put("args", new JSONObject())))));
                return;
            }
            reply(ws);
        }

        private void reply(WebSocket ws) throws Exception {
            byte[] heard = audio.toByteArray();
            audio.reset();
            if (heard.length == 0) return;
            int inSamples = heard.length / 2;
            int outSamples = inSamples * 3 / 2;
            byte[] out = new byte[outSamples * 2];
            for (int i = 0; i < outSamples; i++) {
                int j = Math.min(inSamples - 1, i * 2 / 3);
                out[2 * i] = heard[2 * j];
                out[2 * i + 1] = heard[2 * j + 1];
            }
            long ms = inSamples * 1000L / 16_000;
            send(ws, new JSONObject().put("serverContent", new JSONObject()
                    .put("inputTranscription", new JSONObject().put("text", "(" + ms + " ms কথা শুনেছি)"))));
            send(ws, new JSONObject().put("serverContent", new JSONObject().put("modelTurn", new JSONObject().put("parts", new JSONArray()
                    .put(new JSONObject().put("inlineData", new JSONObject().put("mimeType", "audio/pcm;rate=24000")
                            .put("data", Base64.getEncoder().encodeToString(out))))))));
            String said = "তোমার " + ms + " ms কথা শুনলাম।" + (toolResult.isEmpty() ? "" : " " + toolResult);
            send(ws, new JSONObject().put("serverContent", new JSONObject()
                    .put("outputTranscription", new JSONObject().put("text", said))));
            send(ws, new JSONObject().put("serverContent", new JSONObject().put("turnComplete", true)));
            replyUntil = System.currentTimeMillis() + outSamples * 1000L / 24_000;
        }
    }
}
