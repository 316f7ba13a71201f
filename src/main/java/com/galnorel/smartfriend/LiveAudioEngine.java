/*
 * Live voice talk over the Gemini Live API (a WebSocket, through OkHttp). The microphone is read
 * at 16 kHz mono in frames of VoiceLockEngine.FFT_SIZE samples, each passed through the voice
 * lock gate before it is sent; replies are played with an AudioTrack, their transcripts go to the
 * listener and to memory, and tool calls run through AndroidPhoneTools. Usage is asked before a
 * session starts and on every quota tick while it runs. Errors end in onError and the idle state.
 */
package com.galnorel.smartfriend;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Session state is shared between the caller, the OkHttp socket thread, the mic and play threads
 * and the ticker. The volatile flags carry it across those threads, and the synchronized methods
 * serialise starting and ending a session.
 */
public final class LiveAudioEngine {

    /**
     * Callbacks may arrive on the socket, mic, play or ticker thread rather than the caller's, so
     * implementations must move any UI work to the main thread themselves.
     */
    public interface Listener {
        void onState(String mode, String label);
        void onTranscript(String speaker, String text);
        void onError(String message);
        void onQuotaTick(int seconds);
        void onVoiceLockStatus(String status, boolean locked);
        /**
         * Asked before a session opens and after each quota tick; false refuses or ends the
         * session.
         */
        boolean isUsageAllowed();
    }

    /**
     * The API key is appended straight after key=, so the connect URL carries it.
     */
    static final String LIVE_URL = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=";
    static final String LIVE_MODEL = "models/gemini-2.5-flash-native-audio-preview-09-2025";
    /**
     * Replies are played as 16-bit mono PCM at this rate. The same value sizes the playback buffer
     * and drives the speaking-time estimate.
     */
    static final int OUTPUT_RATE = 24_000;
    /**
     * Used both as the first delay and as the gap between usage reports.
     */
    static final long QUOTA_TICK_MS = 5_000;

    private static final String LABEL_IDLE = "লাইভ কথা বলতে নিচের 🎧 বাটনে চাপুন";

    private final Context ctx;
    private final AndroidMemoryStore memory;
    private final AndroidPhoneTools tools;
    private final VoiceLockEngine voiceLock;
    private final Listener listener;
    /**
     * A ping every 20 s keeps the socket alive, and a read timeout of 0 turns the read timeout
     * off, so a quiet session is not cut by the client.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    /**
     * A single thread, so quota ticks never overlap.
     */
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    private WebSocket ws;
    private String curKey = "";
    private String curPersona = "";
    /**
     * True from the moment a connection is requested until endSession; both worker loops stop when
     * it turns false.
     */
    private volatile boolean active = false;
    /**
     * Set when setupComplete arrives. Until then the mic frames are read but dropped.
     */
    private volatile boolean setupDone = false;
    private volatile boolean paused = false;
    private volatile boolean muted = false;
    /**
     * False while reply audio is arriving. The play loop goes back to listening only when the
     * queue is empty and this is true.
     */
    private volatile boolean turnComplete = true;
    /**
     * Wall-clock estimate of when the last written chunk stops sounding, plus 300 ms;
     * isDeviceSpeaking reads it.
     */
    private volatile long speakingUntil = 0;
    /**
     * Start of the usage interval not yet reported; 0 means no interval is open.
     */
    private long lastTickMs = 0;
    private ScheduledFuture<?> tickTask;
    private Thread micThread;
    private Thread playThread;
    private AudioTrack track;
    /**
     * Decoded reply chunks, filled by the socket thread and drained by the play thread.
     */
    private final LinkedBlockingQueue<byte[]> playQueue = new LinkedBlockingQueue<>();
    /**
     * Transcript fragments for the current turn. Each buffer is guarded by its own monitor,
     * because appends and flushes run on different threads.
     */
    private final StringBuilder userText = new StringBuilder();
    private final StringBuilder modelText = new StringBuilder();
    /**
     * The last voice lock status passed to the listener, so that repeated statuses are not
     * reported again.
     */
    private String lastStatus = "";

    public LiveAudioEngine(Context ctx, AndroidMemoryStore memory, AndroidPhoneTools tools,
                           VoiceLockEngine voiceLock, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.memory = memory;
        this.tools = tools;
        this.voiceLock = voiceLock;
        this.listener = listener;
    }

    /** Opens, reopens (key or persona changed) or ends the live session. */
    public synchronized void startOrUpdate(String apiKey, String persona, boolean active) {
        String key = apiKey == null ? "" : apiKey.trim();
        // A null or empty persona means "asha". Any other value selects the second persona in
        // buildSetup.
        String p = persona == null || persona.isEmpty() ? "asha" : persona;
        if (!active) {
            // Turning off an engine that is already idle does nothing.
            if (this.active) endSession(null);
            return;
        }
        // The same key and persona on a live session keep the current socket. Any change closes
        // that socket before a new one is opened.
        if (this.active && ws != null && key.equals(curKey) && p.equals(curPersona)) return;
        endSession(null);
        // Keys shorter than 15 characters are refused before any network use.
        if (key.length() < 15) {
            fail("লাইভ কথা বলতে আগে Settings-এ Gemini API Key সেভ করুন।");
            return;
        }
        if (!listener.isUsageAllowed()) {
            fail("আজকের ব্যবহারের সময় শেষ বা লাইসেন্স লক করা — লাইভ কথা চালু করা যাচ্ছে না।");
            return;
        }
        curKey = key;
        curPersona = p;
        this.active = true;
        setupDone = false;
        paused = false;
        listener.onState("thinking", "সংযোগ হচ্ছে...");
        final WebSocket[] holder = new WebSocket[1];
        // Every callback except onOpen acts only while its socket is still the current ws, so
        // events from a socket that endSession has cleared are ignored.
        holder[0] = client.newWebSocket(new Request.Builder().url(LIVE_URL + key).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                // The setup message has to be the first frame. The server answers with
                // setupComplete, which starts the audio.
                webSocket.send(buildSetup(p).toString());
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                if (webSocket == ws) handleMessage(text);
            }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (webSocket == ws) handleMessage(bytes.utf8());
            }
            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the close handshake. lost then ends the session, but only if this socket
                // is still current and the session is active.
                webSocket.close(1000, null);
                if (webSocket == ws) lost("লাইভ সার্ভার সংযোগ বন্ধ করেছে (" + code + (reason == null || reason.isEmpty() ? "" : ": " + reason) + ")");
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (webSocket == ws) lost("লাইভ সংযোগ বিচ্ছিন্ন: " + t.getMessage());
            }
        });
        ws = holder[0];
    }

    public boolean isListeningActive() {
        return active;
    }

    public void setPaused(boolean paused) {
        // While paused, the mic keeps reading, but frames are neither gated by the voice lock nor
        // sent.
        this.paused = paused;
    }

    /** Muted: replies are no longer played (what is playing stops); the session goes on. */
    public void setMuted(boolean muted) {
        this.muted = muted;
        // Unmuting brings nothing back, because chunks that arrived while muted were never queued.
        if (muted) stopPlayback();
    }

    /** Stops what is being spoken and ends the session, back to idle. */
    public synchronized void stopAndReset() {
        endSession(null);
        // Also clears the voice lock's runtime state, which endSession alone leaves as it is.
        voiceLock.resetRuntimeState();
    }

    public synchronized void shutdown() {
        stopAndReset();
        // After shutdownNow, the ticker rejects new schedules.
        ticker.shutdownNow();
        client.dispatcher().executorService().shutdown();
    }

    JSONObject buildSetup(String persona) {
        try {
            // "asha" selects the first persona text and its voice; any other persona gets the
            // second text and voice.
            String who = "asha".equals(persona)
                    ? "তুমি 'আশা', ইউজারের প্রাণপ্রিয় জীবনসঙ্গী ও ভালোবাসার সঙ্গিনী। "
                    : "তুমি 'সুমন', ইউজারের প্রাণপ্রিয় ও যত্নশীল সঙ্গী। ";
            // Phone status and memory context are read once, at setup, so the time given in the
            // prompt is the session's start time.
            String sys = who + "ইউজার যে ভাষায় বলবে সেই ভাষায় ছোট করে মায়াবী ভাবে উত্তর দাও। ফোনের কাজ বললে আগে টুল কল করবে।\n"
                    + "বর্তমান সময় ও ফোনের অবস্থা: " + tools.getPhoneStatus() + "\n" + memory.buildPromptContext();
            JSONObject voice = new JSONObject().put("voiceConfig", new JSONObject().put("prebuiltVoiceConfig",
                    new JSONObject().put("voiceName", "asha".equals(persona) ? "Aoede" : "Charon")));
            JSONObject setup = new JSONObject()
                    .put("model", LIVE_MODEL)
                    .put("generationConfig", new JSONObject()
                            .put("responseModalities", new JSONArray().put("AUDIO"))
                            .put("speechConfig", voice))
                    .put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", sys))))
                    .put("tools", AndroidPhoneTools.buildToolDeclarations())
                    .put("inputAudioTranscription", new JSONObject())
                    .put("outputAudioTranscription", new JSONObject());
            return new JSONObject().put("setup", setup);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void handleMessage(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            if (msg.has("setupComplete")) {
                setupDone = true;
                // Audio starts only once the server confirms setup, so no frame is sent before the
                // setup message.
                startAudio();
                listener.onState("listening", "শুনছি... বলুন");
                return;
            }
            if (msg.has("error")) {
                lost("লাইভ সার্ভার ত্রুটি: " + msg.getJSONObject("error").optString("message", "error"));
                return;
            }
            JSONObject toolCall = msg.optJSONObject("toolCall");
            if (toolCall != null) {
                listener.onState("thinking", "কাজ করছি...");
                JSONArray calls = toolCall.optJSONArray("functionCalls");
                JSONArray responses = new JSONArray();
                // Each function call runs synchronously on the socket thread. All results go back
                // together in a single toolResponse, each with its call's id and name.
                for (int i = 0; calls != null && i < calls.length(); i++) {
                    JSONObject fc = calls.getJSONObject(i);
                    String result = tools.invoke(fc.optString("name"), fc.optJSONObject("args"));
                    responses.put(new JSONObject().put("id", fc.optString("id")).put("name", fc.optString("name"))
                            .put("response", new JSONObject().put("result", result)));
                }
                send(new JSONObject().put("toolResponse", new JSONObject().put("functionResponses", responses)));
                return;
            }
            JSONObject sc = msg.optJSONObject("serverContent");
            if (sc == null) return;
            JSONObject in = sc.optJSONObject("inputTranscription");
            // Fragments build up until the turn ends or is interrupted.
            if (in != null) synchronized (userText) { userText.append(in.optString("text")); }
            JSONObject out = sc.optJSONObject("outputTranscription");
            if (out != null) synchronized (modelText) { modelText.append(out.optString("text")); }
            // Interrupted means the server dropped its reply, so queued and buffered audio are
            // discarded.
            if (sc.optBoolean("interrupted")) stopPlayback();
            JSONObject turn = sc.optJSONObject("modelTurn");
            JSONArray parts = turn == null ? null : turn.optJSONArray("parts");
            for (int i = 0; parts != null && i < parts.length(); i++) {
                JSONObject inline = parts.getJSONObject(i).optJSONObject("inlineData");
                // While muted, audio parts are skipped rather than queued.
                if (inline == null || muted) continue;
                turnComplete = false;
                // Speaking is reported only when nothing is queued and the last chunk's estimated
                // end has passed, so it is sent once per stretch of speech.
                if (playQueue.isEmpty() && speakingUntil < System.currentTimeMillis()) listener.onState("speaking", "কথা বলছি...");
                playQueue.offer(Base64.decode(inline.optString("data"), Base64.DEFAULT));
            }
            // At the end of a turn, or on an interruption, the transcripts are written out.
            // Listening is shown here only if no audio is left; otherwise the play thread shows it
            // once the queue drains.
            if (sc.optBoolean("turnComplete") || sc.optBoolean("interrupted")) {
                turnComplete = true;
                flushTranscripts();
                if (playQueue.isEmpty()) listener.onState("listening", "শুনছি... বলুন");
            }
        } catch (Exception e) {
            // A message that cannot be parsed is reported, but the session stays open.
            listener.onError("লাইভ উত্তর বোঝা গেল না: " + e.getMessage());
        }
    }

    private void flushTranscripts() {
        String u, m;
        // Each buffer is read and cleared under its own lock, so a fragment appended at the same
        // moment falls either in this flush or the next, never lost.
        synchronized (userText) { u = userText.toString().trim(); userText.setLength(0); }
        synchronized (modelText) { m = modelText.toString().trim(); modelText.setLength(0); }
        // An empty side is skipped, so a turn without speech adds nothing to memory.
        if (!u.isEmpty()) { memory.appendTurn("user", u); listener.onTranscript("user", u); }
        if (!m.isEmpty()) { memory.appendTurn("assistant", m); listener.onTranscript("assistant", m); }
    }

    private void send(JSONObject o) {
        // ws is read once. After endSession has cleared it, sends are dropped silently.
        WebSocket s = ws;
        if (s != null) s.send(o.toString());
    }

    private void sendAudio(byte[] pcm, int n) {
        try {
            // Only the first n bytes are encoded, and the declared rate is the mic's SAMPLE_RATE.
            send(new JSONObject().put("realtimeInput", new JSONObject().put("audio", new JSONObject()
                    .put("mimeType", "audio/pcm;rate=" + VoiceLockEngine.SAMPLE_RATE)
                    .put("data", Base64.encodeToString(pcm, 0, n, Base64.NO_WRAP)))));
        } catch (Exception ignored) {}
    }

    private boolean isDeviceSpeaking() {
        // True while audio is queued or the last chunk is estimated to be still sounding; this is
        // passed to the voice lock gate with every frame.
        return !playQueue.isEmpty() || System.currentTimeMillis() < speakingUntil;
    }

    private void stopPlayback() {
        playQueue.clear();
        speakingUntil = 0;
        AudioTrack t = track;
        if (t != null) {
            // pause and flush drop what the track has buffered, and play restarts it, so later
            // chunks can be written without creating a new track.
            try { t.pause(); t.flush(); t.play(); } catch (Exception ignored) {}
        }
    }

    private synchronized void startAudio() {
        // setupComplete can arrive after the session has ended, and this check keeps it from
        // starting audio.
        if (!active) return;
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            lost("মাইক্রোফোন পারমিশন দেওয়া নেই।");
            return;
        }
        int outMin = AudioTrack.getMinBufferSize(OUTPUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, OUTPUT_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(outMin, OUTPUT_RATE), AudioTrack.MODE_STREAM);
        track.play();
        // A local copy, so this loop keeps writing to its own track even after endSession clears
        // the field.
        final AudioTrack playTrack = track;
        playThread = new Thread(() -> {
            try {
                while (active) {
                    // The poll times out every 200 ms, so the loop notices within that time when
                    // active turns false.
                    byte[] chunk = playQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (chunk == null) continue;
                    // Bytes divided by 2 give samples. A 9,600-byte chunk is 4,800 samples, or 200
                    // ms, so speakingUntil becomes now + 200 + 300 ms. The estimate is set even
                    // when muted.
                    speakingUntil = System.currentTimeMillis() + chunk.length * 1000L / (2L * OUTPUT_RATE) + 300;
                    if (!muted) playTrack.write(chunk, 0, chunk.length);
                    if (playQueue.isEmpty() && turnComplete && active) listener.onState("listening", "শুনছি... বলুন");
                }
            } catch (InterruptedException ignored) {}
        }, "sf-live-play");
        playThread.start();

        int inMin = AudioRecord.getMinBufferSize(VoiceLockEngine.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, VoiceLockEngine.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(inMin, VoiceLockEngine.FFT_SIZE * 4));
        micThread = new Thread(() -> {
            // Two bytes per 16-bit sample, so each frame is exactly FFT_SIZE samples.
            byte[] frame = new byte[VoiceLockEngine.FFT_SIZE * 2];
            try {
                rec.startRecording();
                while (active) {
                    int n = 0;
                    // read may return fewer bytes than asked, so the loop fills the whole frame. A
                    // result of zero or an error sleeps 10 ms and retries.
                    while (n < frame.length && active) {
                        int r = rec.read(frame, n, frame.length - n);
                        if (r <= 0) { Thread.sleep(10); continue; }
                        n += r;
                    }
                    // Frames are still read while paused or before setup, which keeps the recorder
                    // drained, but they are then dropped.
                    if (!active || paused || !setupDone) continue;
                    VoiceLockEngine.GateDecision d = voiceLock.processFrame(frame, n, isDeviceSpeaking(), System.currentTimeMillis());
                    // Only a changed, non-empty status reaches the listener.
                    if (d.statusText != null && !d.statusText.isEmpty() && !d.statusText.equals(lastStatus)) {
                        lastStatus = d.statusText;
                        listener.onVoiceLockStatus(d.statusText, d.blockedStranger);
                    }
                    if (d.isBargeIn) stopPlayback();
                    // Pre-roll frames held by the voice lock are sent before the current frame,
                    // which keeps the audio in order.
                    if (d.flushPreRoll) for (byte[] pre : voiceLock.drainPreRoll()) sendAudio(pre, pre.length);
                    if (d.shouldSend) sendAudio(frame, n);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs however the loop exits, including the interrupt from endSession, so the
                // recorder is always released.
                try { rec.stop(); } catch (Exception ignored) {}
                rec.release();
            }
        }, "sf-live-mic");
        micThread.start();

        lastTickMs = System.currentTimeMillis();
        // With a fixed delay, each tick starts 5 s after the previous one finished, and the first
        // comes 5 s after audio starts.
        tickTask = ticker.scheduleWithFixedDelay(this::quotaTick, QUOTA_TICK_MS, QUOTA_TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void quotaTick() {
        if (!active) return;
        reportUsage();
        // Usage is reported before the check, so the last seconds still count when the limit ends
        // the session.
        if (!listener.isUsageAllowed()) lost("আজকের ফ্রি ব্যবহারের সময় শেষ — লাইভ কথা বন্ধ করা হলো।");
    }

    private synchronized void reportUsage() {
        if (lastTickMs == 0) return;
        long now = System.currentTimeMillis();
        // Only whole seconds are reported, and lastTickMs moves forward by exactly those seconds.
        // After 5.7 s, 5 is reported and 0.7 s carries into the next tick.
        int seconds = (int) ((now - lastTickMs) / 1000);
        if (seconds <= 0) return;
        lastTickMs += seconds * 1000L;
        listener.onQuotaTick(seconds);
    }

    private void fail(String message) {
        listener.onError(message);
        // Touches no session state, so it also serves for refusals before any session starts.
        listener.onState("idle", LABEL_IDLE);
    }

    private synchronized void lost(String message) {
        // Only the first loss of a session is reported. Later failures find active already false.
        if (!active) return;
        endSession(message);
    }

    /** Ends the session; with a message it is reported through onError. Always ends idle. */
    private synchronized void endSession(String errorMessage) {
        boolean wasActive = active;
        // Cleared first, so the mic and play loops exit and a late setupComplete cannot start
        // audio.
        active = false;
        setupDone = false;
        if (tickTask != null) { tickTask.cancel(false); tickTask = null; }
        // The final partial interval is reported before lastTickMs is zeroed.
        reportUsage();
        lastTickMs = 0;
        WebSocket s = ws;
        // ws is cleared before close, so this socket's own onClosing fails the webSocket == ws
        // test and does not call lost again.
        ws = null;
        if (s != null) s.close(1000, "bye");
        stopPlayback();
        if (micThread != null) { micThread.interrupt(); micThread = null; }
        if (playThread != null) { playThread.interrupt(); playThread = null; }
        if (track != null) { try { track.stop(); track.release(); } catch (Exception ignored) {} track = null; }
        flushTranscripts();
        // With a message, fail reports the error and the idle state. Without one, idle is sent
        // only if a session was running, so ending an idle engine stays quiet.
        if (errorMessage != null) fail(errorMessage);
        else if (wasActive) listener.onState("idle", LABEL_IDLE);
        // Clearing the key and persona makes the next startOrUpdate open a new socket even when
        // the values are the same.
        curKey = "";
        curPersona = "";
    }
}
