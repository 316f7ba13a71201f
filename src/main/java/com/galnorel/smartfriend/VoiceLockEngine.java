/*
 * Gates a stream of 16-bit mono PCM frames so that audio is forwarded only when it sounds like an
 * enrolled speaker, and also handles enrollment and a one-off match test. Each frame goes through
 * extractFeatures, which yields loudness, an autocorrelation pitch, spectral flatness and
 * centroid, and a unit-length 12-coefficient cepstral vector. computeWindowMatchScore averages a
 * run of these and compares the average with the stored owner profile. processFrame keeps timers,
 * streak counters, a pre-roll queue and a smoothing window between calls, and returns a
 * GateDecision telling the caller whether to send the frame and whether to send the queued
 * pre-roll first. Enrollment collects three clips through addEnrollmentPcmFrames, averages them
 * into the profile and persists it as JSON in SharedPreferences, which the constructor reloads.
 */
package com.galnorel.smartfriend;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight on-device speaker verification gate.
 *
 * <ul>
 *   <li>Acoustic features: MFCC-12 + pitch (F0, autocorrelation) + spectral centroid/flatness</li>
 *   <li>Attack-Hold gate with pre-roll buffering</li>
 *   <li>Barge-in handling while the device is speaking</li>
 *   <li>Noise-floor adaptation</li>
 *   <li>3-clip enrollment profile averaging</li>
 * </ul>
 */
public final class VoiceLockEngine {

    /**
     * At 16 kHz a 1024-sample frame spans 64 ms and each FFT bin is 15.625 Hz wide; every
     * frame-count limit below is measured in these frames.
     */
    public static final int SAMPLE_RATE = 16_000;
    public static final int FFT_SIZE = 1024;
    /**
     * Holds up to 7 frames, about 448 ms of audio, captured while the owner is not yet verified so
     * the start of the utterance can be replayed once verification succeeds.
     */
    private static final int PRE_ROLL_CAP = 7;

    private static final String PREF_PROFILE = "voice_lock_profile_v1";
    private static final int NUM_MEL = 14;
    private static final int NUM_MFCC = 12;

    /**
     * Per-frame measurements produced by extractFeatures. rms blends raw and pre-emphasised
     * loudness, and hpr is the best normalised autocorrelation found in the pitch search. f0Hz is
     * the pitch implied by that lag, flatness and centroidNorm describe the spectrum, and mfcc12
     * is a unit-length cepstral vector.
     */
    public static final class FrameFeatures {
        final double rms;
        final double rawRms;
        final double hpr;
        final double f0Hz;
        final double flatness;
        final double centroidNorm;
        final double[] mfcc12;
        final boolean isVoicedSpeech;

        FrameFeatures(double rms, double rawRms, double hpr, double f0Hz,
                      double flatness, double centroidNorm, double[] mfcc12,
                      boolean isVoicedSpeech) {
            this.rms = rms;
            this.rawRms = rawRms;
            this.hpr = hpr;
            this.f0Hz = f0Hz;
            this.flatness = flatness;
            this.centroidNorm = centroidNorm;
            this.mfcc12 = mfcc12;
            this.isVoicedSpeech = isVoicedSpeech;
        }
    }

    /**
     * Result of processFrame. shouldSend says whether this frame goes out, and flushPreRoll asks
     * the caller to send drainPreRoll() first. blockedStranger marks a voice judged not to be the
     * owner, and score is the window match score, or the fixed 1.0 or 0 where no comparison was
     * made.
     */
    public static final class GateDecision {
        public final boolean shouldSend;
        public final boolean isBargeIn;
        public final boolean flushPreRoll;
        public final boolean blockedStranger;
        public final boolean isVoiceActive;
        public final double score;
        public final double rms;
        public final String statusText;

        GateDecision(boolean shouldSend, boolean isBargeIn, boolean flushPreRoll,
                     boolean blockedStranger, boolean isVoiceActive,
                     double score, double rms, String statusText) {
            this.shouldSend = shouldSend;
            this.isBargeIn = isBargeIn;
            this.flushPreRoll = flushPreRoll;
            this.blockedStranger = blockedStranger;
            this.isVoiceActive = isVoiceActive;
            this.score = score;
            this.rms = rms;
            this.statusText = statusText;
        }
    }

    private final SharedPreferences prefs;
    /**
     * Guards the profile fields (enrolled, enabled, strictness, owner features, pendingClips) and
     * their persistence.
     */
    private final Object lock = new Object();

    private boolean enrolled = false;
    private boolean enabled = false; // owner-only mode ON
    private String strictness = "balanced";

    /**
     * Owner profile: an averaged unit-length cepstral vector plus pitch mean and spread and the
     * mean spectral centroid. All of them are written by finalizeEnrollmentLocked and restored by
     * loadProfile.
     */
    private double[] ownerMfcc = new double[NUM_MFCC];
    private double ownerF0Mean = 0;
    private double ownerF0Std = 25;
    private double ownerCentroid = 0.35;
    private int enrollSamplesCount = 0;

    /**
     * Each entry is the list of voiced frames from one enrollment clip; a third entry triggers
     * finalization.
     */
    private final java.util.List<java.util.List<FrameFeatures>> pendingClips = new java.util.ArrayList<>();
    /**
     * Set while one of the record methods holds the microphone, so callers can poll
     * isEnrollmentActive from another thread.
     */
    private volatile boolean enrollmentActive = false;

    // Gate state
    private double ambientRms = 42;
    /**
     * ownerVerifiedUntil and holdUntil are wall-clock deadlines in ms, and a frame is sent while
     * nowMs is at or before them. lastVerifiedTimestamp feeds isRecentOwnerVerified. ambientRms is
     * an adaptive noise floor seeded at 42 and capped at 130 by every update.
     */
    private long ownerVerifiedUntil = 0;
    private long holdUntil = 0;
    private long lastVerifiedTimestamp = 0;
    private int voicedMatchStreak = 0;
    private int voicedRejectStreak = 0;
    private int bargeMatchHits = 0;

    /**
     * preRoll buffers raw frame copies awaiting a possible flush. smoothWindow holds the most
     * recent voiced features, scored as a group so a single odd frame does not decide a match.
     */
    private final ArrayDeque<byte[]> preRoll = new ArrayDeque<>();
    private final ArrayDeque<FrameFeatures> smoothWindow = new ArrayDeque<>();

    // Hamming window + mel filterbank (precomputed)
    private static final double[] HAMMING = new double[FFT_SIZE];
    /**
     * Tables shared by all instances and built once in the static block: a Hamming window, 14
     * triangular mel filters over the FFT bins, and a DCT-II matrix mapping 14 log-mel energies to
     * 12 cepstral coefficients.
     */
    private static final double[][] MEL_FILTERS;
    private static final double[][] DCT_MAT;

    static {
        // Standard Hamming window: weights run from 0.08 at both ends to 1.0 in the middle,
        // tapering the frame before the FFT.
        for (int i = 0; i < FFT_SIZE; i++) {
            HAMMING[i] = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1));
        }
        MEL_FILTERS = new double[NUM_MEL][FFT_SIZE / 2 + 1];
        DCT_MAT = new double[NUM_MFCC][NUM_MEL];
        // Sixteen points equally spaced on the mel scale between 120 Hz and 6800 Hz give the left
        // edge, centre and right edge of 14 overlapping triangles.
        double melLow = hzToMel(120), melHigh = hzToMel(6800);
        double[] pts = new double[NUM_MEL + 2];
        int[] binIdx = new int[NUM_MEL + 2];
        for (int i = 0; i < NUM_MEL + 2; i++) {
            pts[i] = melLow + (melHigh - melLow) * i / (NUM_MEL + 1);
            // Converts each point to an FFT bin and clamps it to 1..511; for example 120 Hz gives
            // 120 * 1025 / 16000 ≈ 7.69, rounded to bin 8.
            binIdx[i] = Math.max(1, Math.min(FFT_SIZE / 2 - 1,
                    (int) Math.round(melToHz(pts[i]) * (FFT_SIZE + 1) / SAMPLE_RATE)));
        }
        for (int m = 1; m <= NUM_MEL; m++) {
            int l = binIdx[m - 1], c = binIdx[m], r = binIdx[m + 1];
            // Adjacent low-frequency points can round to the same bin. Pushing the centre and
            // right edge up by one keeps every triangle at least one bin wide and avoids dividing
            // by zero below.
            if (c <= l) c = l + 1;
            if (r <= c) r = c + 1;
            // Rising edge from 0 at bin l toward 1 at bin c, then a falling edge from 1 at c down
            // to 0 at r.
            for (int k = l; k < c && k <= FFT_SIZE / 2; k++)
                MEL_FILTERS[m - 1][k] = (double)(k - l) / (c - l);
            for (int k = c; k <= r && k <= FFT_SIZE / 2; k++)
                MEL_FILTERS[m - 1][k] = (double)(r - k) / (r - c);
        }
        // Orthonormal DCT-II scaling. k starts at 1, so coefficient 0, which follows the overall
        // log energy, is left out and the vector reflects spectral shape rather than loudness.
        double sq = Math.sqrt(2.0 / NUM_MEL);
        for (int k = 1; k <= NUM_MFCC; k++)
            for (int n = 0; n < NUM_MEL; n++)
                DCT_MAT[k - 1][n] = sq * Math.cos(Math.PI * k * (n + 0.5) / NUM_MEL);
    }

    private static double hzToMel(double hz) {
        return 2595.0 * Math.log10(1.0 + hz / 700.0);
    }

    private static double melToHz(double mel) {
        return 700.0 * (Math.pow(10.0, mel / 2595.0) - 1.0);
    }

    /**
     * Restores any saved profile straight away, so isEnrolled and isEnabled reflect persisted
     * state from the first call.
     */
    public VoiceLockEngine(SharedPreferences prefs) {
        this.prefs = prefs;
        loadProfile();
    }

    public boolean isEnrollmentActive() {
        return enrollmentActive;
    }

    public boolean isEnabled() {
        synchronized (lock) {
            // Owner-only mode counts as on only while a profile exists.
            return enabled && enrolled;
        }
    }

    public boolean isEnrolled() {
        synchronized (lock) {
            return enrolled;
        }
    }
    
    /**
     * Returns true if an owner voice was verified within the given window
     * OR if Voice Lock is currently disabled/not-enrolled (bypass mode).
     */
    public boolean isRecentOwnerVerified(long windowMs) {
        // Bypass rule: with the lock off or no profile, every caller is treated as verified.
        if (!isEnabled()) return true;
        long now = System.currentTimeMillis();
        return (now - lastVerifiedTimestamp) <= windowMs;
    }

    /**
     * Marks the owner as verified at the current time.
     */
    public void markDirectOwnerInteraction() {
        // Also set by processFrame and recordAndTestMatch on a successful match.
        lastVerifiedTimestamp = System.currentTimeMillis();
    }

    public void setConfig(boolean enable, String strictness) {
        synchronized (lock) {
            // Any value other than "strict" or "balanced", including null, leaves the current
            // strictness unchanged.
            if (strictness != null && ("strict".equals(strictness) || "balanced".equals(strictness))) {
                this.strictness = strictness;
            }
            // Enabling has no effect until enrollment has finished, and the result is saved right
            // away.
            this.enabled = enable && enrolled;
            saveProfileLocked();
        }
    }

    /**
     * Clears the owner profile and pending clips, resets gate timers and buffers, and removes the
     * stored JSON so a restart also comes up unenrolled.
     */
    public void resetProfile() {
        synchronized (lock) {
            enrolled = false;
            enabled = false;
            enrollSamplesCount = 0;
            ownerF0Mean = 0;
            ownerF0Std = 25;
            java.util.Arrays.fill(ownerMfcc, 0);
            pendingClips.clear();
            resetRuntimeState();
            prefs.edit().remove(PREF_PROFILE).apply();
        }
    }
    
    /**
     * Discards clips gathered so far without touching an already finalized profile.
     */
    public void clearPendingEnrollment() {
        synchronized (lock) {
            pendingClips.clear();
        }
    }

    /**
     * Clears gate timers, streaks and buffers but keeps the profile and ambientRms.
     * lastVerifiedTimestamp is also kept, so isRecentOwnerVerified is unaffected.
     */
    public void resetRuntimeState() {
        ownerVerifiedUntil = 0;
        holdUntil = 0;
        voicedMatchStreak = 0;
        voicedRejectStreak = 0;
        bargeMatchHits = 0;
        preRoll.clear();
        smoothWindow.clear();
    }

    /**
     * Returns the buffered frames oldest first and empties the buffer. It is meant for a
     * GateDecision with flushPreRoll set, before that frame itself is sent.
     */
    public java.util.List<byte[]> drainPreRoll() {
        java.util.List<byte[]> out = new java.util.ArrayList<>(preRoll);
        preRoll.clear();
        return out;
    }

    private double getVerifyThreshold() {
        // Minimum window score for a match: 0.81 in strict mode, 0.75 otherwise.
        return "strict".equals(strictness) ? 0.81 : 0.75;
    }

    public JSONObject getStateJson() {
        JSONObject o = new JSONObject();
        synchronized (lock) {
            // Any JSON error is swallowed and the partly filled object is returned.
            try {
                o.put("enrolled", enrolled);
                o.put("enabled", enabled && enrolled);
                o.put("strictness", strictness);
                o.put("pending_clips", pendingClips.size());
                // The pitch mean is rounded to whole Hz for display.
                o.put("f0_mean", Math.round(ownerF0Mean));
            } catch (Exception ignored) {}
        }
        return o;
    }

    // --- On-Device One-Shot Recording Methods ---

    public JSONObject recordAndEnrollClip(android.content.Context context, int clipIndex, int durationMs) {
        // Records one enrollment clip synchronously on the calling thread, blocking for its whole
        // duration, then hands the frames to addEnrollmentPcmFrames. The flag is cleared again in
        // the finally block whatever happens.
        enrollmentActive = true;
        NoiseSuppressor ns = null;
        AcousticEchoCanceler aec = null;
        AudioRecord recorder = null;
        try {
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least twice the platform minimum and never less than 4096 bytes, which is two
            // full 1024-sample frames.
            int bufSize = Math.max(minBuf * 2, FFT_SIZE * 2 * 2);
            
            // Tries the voice-recognition source first and falls back to the plain microphone if
            // that recorder fails to initialize; the failed instance is released before it is
            // replaced.
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            }
            // Both sources failed, so an error result is returned and the finally block still
            // releases the recorder.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return errJson("\u09ae\u09be\u0987\u0995\u09cd\u09b0\u09cb\u09ab\u09cb\u09a8 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf \u2014 Mic \u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 Allow \u0995\u09b0\u09c1\u09a8\u0964");
            }
            // Echo cancellation and noise suppression are attached to the recorder's session when
            // the device offers them; a null effect is simply skipped.
            int sess = recorder.getAudioSessionId();
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sess);
                if (aec != null) aec.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sess);
                if (ns != null) ns.setEnabled(true);
            }
            recorder.startRecording();
            
            // 2048 bytes is exactly one 1024-sample frame of 16-bit audio.
            int chunkBytes = FFT_SIZE * 2;
            byte[] buf = new byte[chunkBytes];
            // Recording lasts at least 1500 ms; a 3000 ms request yields roughly 46 full frames.
            long end = System.currentTimeMillis() + Math.max(1500, durationMs);
            java.util.List<byte[]> frames = new java.util.ArrayList<>();
            while (System.currentTimeMillis() < end) {
                int n = recorder.read(buf, 0, buf.length);
                // Short reads are dropped so every stored frame is a full FFT frame.
                if (n == buf.length) {
                    frames.add(java.util.Arrays.copyOf(buf, n));
                }
            }
            // The returned JSON comes from addEnrollmentPcmFrames, which applies the voiced-frame
            // checks.
            return addEnrollmentPcmFrames(frames, clipIndex);
        } catch (Exception e) {
            return errJson("\u09ad\u09df\u09c7\u09b8 \u09b0\u09c7\u0995\u09b0\u09cd\u09a1 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5: " + e.getMessage());
        } finally {
            enrollmentActive = false;
            if (aec != null) try { aec.release(); } catch (Exception ignored) {}
            if (ns != null) try { ns.release(); } catch (Exception ignored) {}
            if (recorder != null) try { recorder.stop(); recorder.release(); } catch (Exception ignored) {}
        }
    }

    public JSONObject recordAndTestMatch() {
        // Needs a finished profile; partial enrollment clips do not count.
        if (!isEnrolled()) return errJson("\u0986\u0997\u09c7 \u09ad\u09df\u09c7\u09b8 \u098f\u09a8\u09b0\u09cb\u09b2\u09ae\u09c7\u09a8\u09cd\u099f (\u09e9\u099f\u09bf \u09a8\u09ae\u09c1\u09a8\u09be) \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u0995\u09b0\u09c1\u09a8\u0964");
        enrollmentActive = true;
        NoiseSuppressor ns = null;
        AcousticEchoCanceler aec = null;
        AudioRecord recorder = null;
        try {
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int bufSize = Math.max(minBuf * 2, FFT_SIZE * 2 * 2);
            
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            }
            int sess = recorder.getAudioSessionId();
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sess);
                if (aec != null) aec.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sess);
                if (ns != null) ns.setEnabled(true);
            }
            recorder.startRecording();
            
            int chunkBytes = FFT_SIZE * 2;
            byte[] buf = new byte[chunkBytes];
            // Fixed 2.3 s capture, about 35 frames, scored as one window rather than frame by
            // frame.
            long end = System.currentTimeMillis() + 2300L;
            java.util.List<FrameFeatures> voicedFrames = new java.util.ArrayList<>();
            while (System.currentTimeMillis() < end) {
                int n = recorder.read(buf, 0, buf.length);
                if (n != buf.length) continue;
                FrameFeatures f = extractFeatures(buf, n);
                // Same filter as enrollment: only voiced frames with rms of at least 65 take part.
                if (f.isVoicedSpeech && f.rms >= 65) voicedFrames.add(f);
            }
            
            // Fewer than 4 usable frames means too little speech to score, so an error is returned
            // instead of a low score.
            if (voicedFrames.size() < 4) {
                return errJson("\u09aa\u09b0\u09bf\u09b7\u09cd\u0995\u09be\u09b0 \u0995\u09a5\u09be \u09b6\u09cb\u09a8\u09be \u09af\u09be\u09df\u09a8\u09bf \u2014 \u09ae\u09be\u0987\u0995\u09c7\u09b0 \u0995\u09be\u099b\u09c7 \u09b8\u09cd\u09aa\u09b7\u09cd\u099f\u09ad\u09be\u09ac\u09c7 \u09ac\u09b2\u09c1\u09a8\u0964");
            }
            
            // Example: a score of 0.78 in balanced mode passes 0.75 and is reported as 78 against
            // 75.
            double score = computeWindowMatchScore(voicedFrames);
            double threshold = getVerifyThreshold();
            boolean matched = score >= threshold;
            int pct = (int) Math.round(score * 100);
            
            if (matched) {
                // A passed test counts as owner interaction, so isRecentOwnerVerified accepts it
                // within the caller's window.
                markDirectOwnerInteraction();
            }
            
            return new JSONObject()
                    .put("ok", matched)
                    .put("matched", matched)
                    .put("score_pct", pct)
                    .put("threshold_pct", (int) Math.round(threshold * 100))
                    .put("message", matched
                            ? String.format(java.util.Locale.US, "\u2705 \u09ad\u09df\u09c7\u09b8 \u09ae\u09cd\u09af\u09be\u099a \u0995\u09b0\u09c7\u099b\u09c7 (%d%%) \u2014 \u0993\u09a8\u09be\u09b0 \u09ad\u09c7\u09b0\u09bf\u09ab\u09be\u0987\u09a1!", pct)
                            : String.format(java.util.Locale.US, "\ud83d\udd12 \u09ad\u09df\u09c7\u09b8 \u09ae\u09cd\u09af\u09be\u099a \u0995\u09b0\u09c7\u09a8\u09bf (%d%%) \u2014 \u09aa\u09cd\u09b0\u09a4\u09cd\u09af\u09be\u0996\u09cd\u09af\u09be\u09a4!", pct));
        } catch (Exception e) {
            return errJson("\u099f\u09c7\u09b8\u09cd\u099f \u09ac\u09cd\u09af\u09b0\u09cd\u09a5: " + e.getMessage());
        } finally {
            enrollmentActive = false;
            if (aec != null) try { aec.release(); } catch (Exception ignored) {}
            if (ns != null) try { ns.release(); } catch (Exception ignored) {}
            if (recorder != null) try { recorder.stop(); recorder.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Each byte array is one frame and is featurised on its own; only its first 1024 samples are
     * used.
     */
    public JSONObject addEnrollmentPcmFrames(java.util.List<byte[]> pcmClips, int clipIndex) {
        java.util.List<FrameFeatures> voicedFrames = new java.util.ArrayList<>();
        for (byte[] pcm : pcmClips) {
            FrameFeatures f = extractFeatures(pcm, pcm.length);
            if (f.isVoicedSpeech && f.rms >= 65) voicedFrames.add(f);
        }
        // A clip needs at least 6 voiced frames, about 384 ms of clear speech. A rejected clip is
        // not stored and the clip count does not change.
        if (voicedFrames.size() < 6) {
            return errJson("\u09b8\u09cd\u09aa\u09b7\u09cd\u099f \u0995\u09a3\u09cd\u09a0\u09b8\u09cd\u09ac\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf (\u09b6\u09c1\u09a7\u09c1 \u09a8\u09df\u09c7\u099c \u099b\u09bf\u09b2)\u0964 \u09ae\u09be\u0987\u0995\u09c7\u09b0 \u0995\u09be\u099b\u09c7 \u09b8\u09cd\u09ac\u09be\u09ad\u09be\u09ac\u09bf\u0995\u09ad\u09be\u09ac\u09c7 \u09e8 \u09b8\u09c7\u0995\u09c7\u09a8\u09cd\u09a1 \u0995\u09a5\u09be \u09ac\u09b2\u09c1\u09a8\u0964");
        }
        
        synchronized (lock) {
            // An index of 0 or below starts enrollment over by dropping earlier clips; any other
            // index appends, so the caller controls ordering.
            if (clipIndex <= 0) pendingClips.clear();
            pendingClips.add(voicedFrames);
            int clips = pendingClips.size();
            // The third stored clip completes enrollment. finalizeEnrollmentLocked empties
            // pendingClips, but clips was read first, so the reply still reports 3.
            boolean finalized = clips >= 3;
            if (finalized) finalizeEnrollmentLocked();
            try {
                return new JSONObject()
                        .put("ok", true)
                        .put("clip_count", clips)
                        .put("finalized", finalized)
                        .put("voiced_frames", voicedFrames.size())
                        .put("state", getStateJson())
                        .put("message", finalized
                                ? "\u2705 \u0986\u09aa\u09a8\u09be\u09b0 \u09ad\u09df\u09c7\u09b8 \u09b2\u0995 \u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2 \u09b8\u09c7\u09ad \u0993 \u099a\u09be\u09b2\u09c1 \u09b9\u09df\u09c7\u099b\u09c7! \u098f\u0996\u09a8 \u09b6\u09c1\u09a7\u09c1 \u0986\u09aa\u09a8\u09be\u09b0 \u0995\u09a3\u09cd\u09a0\u09c7\u0987 \u0986\u09b6\u09be \u09b8\u09be\u09dc\u09be \u09a6\u09c7\u09ac\u09c7\u0964"
                                : String.format(java.util.Locale.US, "\u2705 \u09a8\u09ae\u09c1\u09a8\u09be %d/3 \u0997\u09cd\u09b0\u09b9\u09a3 \u09b9\u09df\u09c7\u099b\u09c7 (%d \u09ab\u09cd\u09b0\u09c7\u09ae)\u0964", clips, voicedFrames.size()));
            } catch (Exception e) {
                return errJson(e.getMessage());
            }
        }
    }

    /**
     * Pools every voiced frame from all clips, so a longer clip weighs more than a shorter one.
     * The caller must hold lock. Every stored clip has at least 6 frames, so n is never zero here.
     */
    private void finalizeEnrollmentLocked() {
        java.util.List<FrameFeatures> all = new java.util.ArrayList<>();
        for (java.util.List<FrameFeatures> clip : pendingClips) all.addAll(clip);
        double[] meanM = new double[NUM_MFCC];
        double f0Sum = 0, cenSum = 0;
        int n = all.size();
        for (FrameFeatures f : all) {
            for (int i = 0; i < NUM_MFCC; i++) meanM[i] += f.mfcc12[i];
            f0Sum += f.f0Hz;
            cenSum += f.centroidNorm;
        }
        for (int i = 0; i < NUM_MFCC; i++) meanM[i] /= n;
        // The mean of unit vectors is generally shorter than 1, so it is rescaled to unit length
        // to make the later dot product a cosine.
        normalizeL2(meanM);
        double f0Mean = f0Sum / n;
        double f0Var = 0;
        for (FrameFeatures f : all) f0Var += (f.f0Hz - f0Mean) * (f.f0Hz - f0Mean);
        // The spread has a floor of 18 Hz: a very steady voice with a true spread of 6 Hz is
        // stored as 18, so small pitch drifts are not over-penalised.
        double f0Std = Math.max(18, Math.sqrt(f0Var / n));
        
        ownerMfcc = meanM;
        ownerF0Mean = f0Mean;
        ownerF0Std = f0Std;
        ownerCentroid = cenSum / n;
        enrollSamplesCount = n;
        enrolled = true;
        // Finishing enrollment turns owner-only mode on at once, clears gate state built under the
        // old profile and persists the new one.
        enabled = true;
        pendingClips.clear();
        resetRuntimeState();
        saveProfileLocked();
    }

    /** Process one PCM16 mono frame. */
    public GateDecision processFrame(byte[] pcmBytes, int nbytes, boolean deviceSpeaking, long nowMs) {
        // Frames are expected to be 1024 samples; shorter frames are zero-padded for the FFT.
        // Decisions go in order: barge-in while the device speaks, then the open gate when the
        // lock is off, then the owner-only gate.
        FrameFeatures feat = extractFeatures(pcmBytes, nbytes);
        double rms = feat.rms;
        // High flatness with weak periodicity marks broadband noise; such frames count as unvoiced
        // even if extractFeatures flagged them voiced.
        boolean isNoise = feat.flatness > 0.56 && feat.hpr < 0.28;
        boolean isVoiced = feat.isVoicedSpeech && !isNoise;

        // --- Device is speaking: barge-in detection ---
        if (deviceSpeaking) {
            // Barge-in needs a loud voice to stand out over device playback. Because ambientRms
            // never exceeds 130, 130 * 5.2 = 676 stays under the 1250 floor, so the requirement
            // comes out as 1250.
            double bargeNeed = Math.min(2600, Math.max(1250, ambientRms * 5.2));
            if (rms >= bargeNeed && isVoiced) {
                if (isEnabled()) {
                    // A shorter 5-frame window reacts faster during playback.
                    smoothWindow.addLast(feat);
                    while (smoothWindow.size() > 5) smoothWindow.removeFirst();
                    double s = computeWindowMatchScore(new java.util.ArrayList<>(smoothWindow));
                    // With the shown thresholds of 0.75 or 0.81, this resolves to the strictness
                    // threshold itself.
                    double thr = Math.max(getVerifyThreshold(), 0.74);
                    if (s >= thr) {
                        bargeMatchHits++;
                        // Two matching frames are needed. Non-qualifying frames in between only
                        // decrement the count, so the two hits need not be adjacent.
                        if (bargeMatchHits >= 2) {
                            bargeMatchHits = 0;
                            lastVerifiedTimestamp = nowMs;
                            // A verified barge-in opens the owner window for 2.8 s, keeps the gate
                            // held for the same span and sets flushPreRoll.
                            ownerVerifiedUntil = nowMs + 2800;
                            holdUntil = ownerVerifiedUntil;
                            return new GateDecision(true, true, true, false, true, s, rms, "\u2705 \u0993\u09a8\u09be\u09b0 \u09ad\u09df\u09c7\u09b8");
                        }
                    } else {
                        // One mismatching window cancels the hits gathered so far and reports a
                        // blocked stranger while the device keeps speaking.
                        bargeMatchHits = 0;
                        return new GateDecision(false, false, false, true, true, s, rms,
                                String.format(java.util.Locale.US, "\ud83d\udd12 \u0985\u09a8\u09cd\u09af \u0995\u09a3\u09cd\u09a0 \u2014 \u0986\u09b6\u09be \u0995\u09a5\u09be \u09b6\u09c7\u09b7 \u0995\u09b0\u099b\u09c7 (%d%%)", Math.round(100 * s)));
                    }
                } else {
                    // With the lock off, two loud voiced frames are enough to count as a barge-in
                    // and hold the gate open for 2.6 s.
                    bargeMatchHits++;
                    if (bargeMatchHits >= 2) {
                        bargeMatchHits = 0;
                        holdUntil = nowMs + 2600;
                        return new GateDecision(true, true, true, false, true, 1.0, rms, "");
                    }
                }
            } else {
                // Quiet or unvoiced frames decay the hit count by one instead of clearing it,
                // which tolerates a single drop-out.
                bargeMatchHits = Math.max(0, bargeMatchHits - 1);
            }
            // While the device is speaking, only a confirmed barge-in is sent.
            return new GateDecision(false, false, false, false, false, 0, rms, "");
        }

        // Hits never carry over from one playback to the next.
        bargeMatchHits = 0;
        // Frames at or above this level count as sound. Example: ambientRms 42 gives 69.3; at the
        // 130 cap it would be 214.5, clamped to 185; the floor is 42.
        double noiseGate = Math.min(185, Math.max(42, ambientRms * 1.65));

        // --- Voice Lock disabled: standard open gate ---
        if (!isEnabled()) {
            // Lock off: any non-noise sound keeps the gate open 2.4 s past its last loud frame.
            // The noise floor adapts only on quiet, unvoiced frames after the hold expires; for
            // example 0.9 * 42 + 0.1 * 80 = 45.8.
            if (rms >= noiseGate && !isNoise) holdUntil = nowMs + 2400;
            else if (nowMs > holdUntil && !feat.isVoicedSpeech) ambientRms = Math.min(130, ambientRms * 0.9 + 0.1 * rms);
            boolean shouldSend = nowMs <= holdUntil;
            return new GateDecision(shouldSend, false, false, false, rms >= noiseGate, 1.0, rms, "");
        }

        // --- Voice Lock enabled: owner-only gate + pre-roll ---
        if (rms < noiseGate || isNoise) {
            // The floor adapts only outside the owner window, so quiet tails of the owner's speech
            // do not raise it.
            if (nowMs > ownerVerifiedUntil && !feat.isVoicedSpeech) {
                ambientRms = Math.min(130, ambientRms * 0.9 + 0.1 * rms);
            }
            // Within the owner window quiet frames are still sent, so pauses in the owner's speech
            // are not cut out.
            if (nowMs <= ownerVerifiedUntil) {
                return new GateDecision(true, false, false, false, false, 1.0, rms, "\u2705 \u0993\u09a8\u09be\u09b0");
            }
            // Outside the window only the last 3 quiet frames, about 192 ms, are kept as lead-in.
            // Partial streaks are dropped because the run of speech has been broken.
            preRoll.addLast(java.util.Arrays.copyOf(pcmBytes, nbytes));
            while (preRoll.size() > 3) preRoll.removeFirst();
            voicedMatchStreak = 0;
            voicedRejectStreak = 0;
            return new GateDecision(false, false, false, false, false, 0, rms, "");
        }

        // Loud frames let the pre-roll grow up to PRE_ROLL_CAP, so a verified utterance can start
        // up to 7 frames back.
        preRoll.addLast(java.util.Arrays.copyOf(pcmBytes, nbytes));
        while (preRoll.size() > PRE_ROLL_CAP) preRoll.removeFirst();

        // Already verified: every loud frame is sent. A voiced frame extends the window by 2.6 s
        // if the 6-frame window scores at least the threshold minus 0.05, which is 0.70 in
        // balanced mode, so the hold is easier to keep than to gain.
        if (nowMs <= ownerVerifiedUntil) {
            if (isVoiced) {
                smoothWindow.addLast(feat);
                while (smoothWindow.size() > 6) smoothWindow.removeFirst();
                double s = computeWindowMatchScore(new java.util.ArrayList<>(smoothWindow));
                if (s >= getVerifyThreshold() - 0.05) {
                    ownerVerifiedUntil = nowMs + 2600;
                    lastVerifiedTimestamp = nowMs;
                }
            }
            return new GateDecision(true, false, false, false, true, 1.0, rms, "\u2705 \u0993\u09a8\u09be\u09b0");
        }

        // Loud but unvoiced sound outside the window is only buffered, not scored.
        if (!isVoiced) {
            return new GateDecision(false, false, false, false, true, 0, rms, "");
        }

        // Not yet verified: each voiced frame updates a 6-frame window that is scored against the
        // profile.
        smoothWindow.addLast(feat);
        while (smoothWindow.size() > 6) smoothWindow.removeFirst();
        double s = computeWindowMatchScore(new java.util.ArrayList<>(smoothWindow));
        double thr = getVerifyThreshold();
        if (s >= thr) {
            voicedMatchStreak++;
            voicedRejectStreak = 0;
            // A second passing window verifies the owner for 2.8 s, and flushPreRoll tells the
            // caller to send the buffered lead-in before this frame.
            if (voicedMatchStreak >= 2) {
                ownerVerifiedUntil = nowMs + 2800;
                lastVerifiedTimestamp = nowMs;
                return new GateDecision(true, false, true, false, true, s, rms,
                        String.format(java.util.Locale.US, "\u2705 \u0993\u09a8\u09be\u09b0 \u09ad\u09c7\u09b0\u09bf\u09ab\u09be\u0987\u09a1 (%d%%)", Math.round(100 * s)));
            }
            return new GateDecision(false, false, false, false, true, s, rms, "");
        }

        voicedRejectStreak++;
        // A miss costs one point of the match streak rather than all of it, so a single odd frame
        // does not restart verification.
        voicedMatchStreak = Math.max(0, voicedMatchStreak - 1);
        // Three misses with no match in between report a blocked stranger.
        boolean reject = voicedRejectStreak >= 3;
        return new GateDecision(false, false, false, reject, true, s, rms,
                reject ? String.format(java.util.Locale.US, "\ud83d\udd12 \u0985\u09a8\u09cd\u09af \u0995\u09a3\u09cd\u09a0 \u2014 \u0989\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7 (%d%%)", Math.round(100 * s)) : "");
    }

    /**
     * Returns 0 when there are no frames or no profile. Otherwise it averages the frames' cepstral
     * vectors, pitch and centroid and blends three similarities into a score from 0 to 1; both
     * processFrame and recordAndTestMatch use it.
     */
    public double computeWindowMatchScore(java.util.List<FrameFeatures> frames) {
        if (frames.isEmpty() || !enrolled) return 0;
        double[] meanM = new double[NUM_MFCC];
        double f0Sum = 0, cenSum = 0;
        for (FrameFeatures f : frames) {
            for (int i = 0; i < NUM_MFCC; i++) meanM[i] += f.mfcc12[i];
            f0Sum += f.f0Hz;
            cenSum += f.centroidNorm;
        }
        int n = frames.size();
        for (int i = 0; i < NUM_MFCC; i++) meanM[i] /= n;
        normalizeL2(meanM);
        double dot = 0;
        for (int i = 0; i < NUM_MFCC; i++) dot += meanM[i] * ownerMfcc[i];
        // Maps the cosine from the range -1..1 to 0..1; a dot product of 0.5 becomes 0.75.
        double cosSim = Math.max(0, Math.min(1, (dot + 1) * 0.5));
        double f0 = f0Sum / n;
        // Gaussian-shaped pitch similarity whose width is 2.2 standard deviations but never under
        // 42 Hz. With a stored spread of 25 Hz the width is 55, so a 30 Hz gap gives
        // exp(-(30/55)^2) ≈ 0.74.
        double pitchScore = Math.exp(-Math.pow(Math.abs(f0 - ownerF0Mean) / Math.max(42, ownerF0Std * 2.2), 2));
        double centroid = cenSum / n;
        // Linear centroid similarity that reaches 0 at a gap of about 0.45; a gap of 0.1 scores
        // 0.78.
        double centroidScore = Math.max(0, 1 - Math.abs(centroid - ownerCentroid) * 2.2);
        // Timbre dominates the blend. Example: 0.72 * 0.75 + 0.20 * 0.74 + 0.08 * 0.78 ≈ 0.75,
        // right at the balanced threshold.
        double score = 0.72 * cosSim + 0.20 * pitchScore + 0.08 * centroidScore;
        // A further 0.14 is taken off when the pitch gap exceeds 2.8 standard deviations, and that
        // limit is never under 58 Hz; with a spread of 25 Hz it is 70 Hz.
        if (Math.abs(f0 - ownerF0Mean) > Math.max(58, ownerF0Std * 2.8)) score -= 0.14;
        return Math.max(0, Math.min(1, score));
    }

    // --- DSP Core ---

    public FrameFeatures extractFeatures(byte[] pcmBytes, int nbytes) {
        // Reads at most 1024 little-endian 16-bit samples; the rest of the FFT buffer stays zero.
        int n = Math.min(FFT_SIZE, nbytes / 2);
        double[] real = new double[FFT_SIZE];
        double[] imag = new double[FFT_SIZE];
        double eRaw = 0, ePre = 0, prev = 0;
        // Pre-emphasis y[i] = x[i] - 0.95 x[i-1] boosts high frequencies before the spectrum is
        // taken. prev starts at 0, so the first sample passes unchanged.
        final double preEmph = 0.95;
        for (int i = 0; i < n; i++) {
            int lo = pcmBytes[i * 2] & 0xFF;
            // The high byte keeps its sign from the byte-to-int conversion, and the cast to short
            // fixes the final value, giving a signed sample.
            int hi = pcmBytes[i * 2 + 1] << 8;
            double s = (short)(hi | lo);
            double sp = s - preEmph * prev;
            eRaw += s * s;
            ePre += sp * sp;
            real[i] = sp * HAMMING[i];
            prev = s;
        }
        double rawRms = n > 0 ? Math.sqrt(eRaw / n) : 0;
        double preRms = n > 0 ? Math.sqrt(ePre / n) : 0;
        // Loudness mixes 35% raw and 65% pre-emphasised RMS; raw 100 and pre-emphasised 40 give 35
        // + 26 = 61.
        double rms = 0.35 * rawRms + 0.65 * preRms;

        double f0Hz = 0, hpr = 0;
        double[] pcm = new double[n];
        for (int i = 0; i < n; i++) pcm[i] = (short)((pcmBytes[i * 2] & 0xFF) | (pcmBytes[i * 2 + 1] << 8));
        double mean = 0;
        for (int i = 0; i < n; i++) mean += pcm[i];
        mean /= n;

        // Normalized autocorrelation pitch search over lags 45..225 samples
        int minLag = 45;
        // Lags 45 to 225 cover pitches from about 356 Hz down to about 71 Hz, and a 1024-sample
        // frame allows the full 225. A frame shorter than 90 samples makes the range empty,
        // leaving bestLag at 45 and hpr at 0.
        int maxLag = Math.min(n / 2, 225);
        int bestLag = minLag; double bestCorr = 0;
        for (int lag = minLag; lag <= maxLag; lag++) {
            double corr = 0, e1 = 0, e2 = 0;
            for (int i = 0; i < n - lag; i++) {
                double x = pcm[i], y = pcm[i + lag];
                corr += x * y;
                e1 += x * x;
                e2 += y * y;
            }
            // Normalising by the energy of both segments makes the correlation independent of
            // level, and the small constant guards silent frames. Only positive correlations
            // replace the initial 0.
            double norm = corr / (Math.sqrt(e1 * e2) + 1e-6);
            if (norm > bestCorr) { bestCorr = norm; bestLag = lag; }
        }
        // bestLag starts at 45 and only moves to larger lags, so this is always 16000 / bestLag; a
        // lag of 100 gives 160 Hz.
        f0Hz = bestLag > 0 ? SAMPLE_RATE / (double) bestLag : 150;
        hpr = bestCorr;

        fftInPlace(real, imag);
        int half = FFT_SIZE / 2 + 1;
        double[] power = new double[half];
        double gm = 0, am = 0, fw = 0, pw = 1e-9, power_sum = 0;
        // Bins 0 and 1 (DC and about 15.6 Hz) are skipped, and the 1e-6 keeps the logarithm finite
        // on silent bins.
        for (int i = 2; i <= FFT_SIZE / 2; i++) {
            double p = real[i] * real[i] + imag[i] * imag[i] + 1e-6;
            power[i] = p;
            int bin = i;
            // Flatness uses bins 2 to 256, up to 4000 Hz, while the centroid uses all bins up to
            // 8000 Hz.
            if (bin <= 256) { gm += Math.log(p); am += p; power_sum++; }
            fw += bin * (SAMPLE_RATE / (double) FFT_SIZE) * p;
            pw += p;
        }
        double flatness = 1;
        // Ratio of geometric to arithmetic mean power: near 1 for flat, noise-like spectra and
        // near 0 for peaky, harmonic ones.
        if (power_sum > 0) flatness = Math.exp(gm / power_sum) / (am / power_sum + 1e-9);
        // The centroid is divided by 4000 Hz and clamped, so a 1400 Hz centroid gives 0.35.
        double centroidNorm = Math.min(1, Math.max(0, (fw / pw) / 4000.0));

        double[] logMel = new double[NUM_MEL];
        for (int m = 0; m < NUM_MEL; m++) {
            double energy = 1e-6;
            for (int k = 1; k <= FFT_SIZE / 2; k++) {
                if (MEL_FILTERS[m][k] > 0) energy += power[k] * MEL_FILTERS[m][k];
            }
            // The 1e-6 start value keeps the logarithm finite for empty bands.
            logMel[m] = Math.log(energy);
        }
        double[] mfcc = new double[NUM_MFCC];
        for (int c = 0; c < NUM_MFCC; c++) {
            double s = 0;
            for (int m = 0; m < NUM_MEL; m++) s += DCT_MAT[c][m] * logMel[m];
            mfcc[c] = s;
        }
        // Unit length removes overall scaling, so frames compare by shape.
        normalizeL2(mfcc);
        // Voiced requires some loudness, clear periodicity and a non-flat spectrum. processFrame
        // and the recording methods add their own loudness and noise tests on top.
        boolean voiced = rms >= 45 && hpr >= 0.34 && flatness <= 0.50;
        return new FrameFeatures(rms, rawRms, hpr, f0Hz, flatness, centroidNorm, mfcc, voiced);
    }

    /**
     * Scales v in place to unit length. A vector whose squared length is at most 1e-9 is set to
     * all zeros instead of being divided by a tiny number.
     */
    private static void normalizeL2(double[] v) {
        double n = 0;
        for (double x : v) n += x * x;
        if (n <= 1e-9) n = 0;
        else n = 1.0 / Math.sqrt(n);
        for (int i = 0; i < v.length; i++) v[i] *= n;
    }

    /**
     * In-place iterative radix-2 Cooley-Tukey FFT; the length must be a power of two, which
     * FFT_SIZE is. The first loop reorders the elements into bit-reversed index order.
     */
    private static void fftInPlace(double[] real, double[] imag) {
        int n = real.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = real[i]; real[i] = real[j]; real[j] = t;
                t = imag[i]; imag[i] = imag[j]; imag[j] = t;
            }
        }
        // Butterfly passes double len from 2 to n, combining half-size transforms with twiddle
        // factors advanced by repeated complex multiplication by e^(-2πi/len).
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            double wlenR = Math.cos(ang), wlenI = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double wr = 1, wi = 0;
                for (int j = 0; j < len / 2; j++) {
                    double uR = real[i + j], uI = imag[i + j];
                    double vR = real[i + j + len / 2] * wr - imag[i + j + len / 2] * wi;
                    double vI = real[i + j + len / 2] * wi + imag[i + j + len / 2] * wr;
                    real[i + j] = uR + vR; imag[i + j] = uI + vI;
                    real[i + j + len / 2] = uR - vR; imag[i + j + len / 2] = uI - vI;
                    double nwr = wr * wlenR - wi * wlenI;
                    wi = wr * wlenI + wi * wlenR;
                    wr = nwr;
                }
            }
        }
    }

    /**
     * Missing or empty stored JSON leaves the defaults untouched, and missing fields fall back to
     * defaults. A parse error, or an mfcc array that is absent or not 12 long, leaves the engine
     * unenrolled and disabled, while other fields keep whatever was read.
     */
    private void loadProfile() {
        try {
            String raw = prefs.getString(PREF_PROFILE, "");
            if (raw == null || raw.isEmpty()) return;
            JSONObject o = new JSONObject(raw);
            enrolled = o.optBoolean("enrolled", false);
            enabled = o.optBoolean("enabled", false) && enrolled;
            strictness = o.optString("strictness", "balanced");
            ownerF0Mean = o.optDouble("f0_mean", 145);
            ownerF0Std = o.optDouble("f0_std", 25);
            ownerCentroid = o.optDouble("centroid", 0.35);
            enrollSamplesCount = o.optInt("samples", 0);
            JSONArray m = o.optJSONArray("mfcc");
            if (m != null && m.length() == NUM_MFCC) {
                for (int i = 0; i < NUM_MFCC; i++) ownerMfcc[i] = m.getDouble(i);
            } else {
                enrolled = false;
                enabled = false;
            }
        } catch (Exception e) {
            enrolled = false;
            enabled = false;
        }
    }

    /**
     * Writes the whole profile asynchronously through apply(), and every caller holds lock.
     * Serialisation errors are swallowed, leaving the previously stored copy in place.
     */
    private void saveProfileLocked() {
        try {
            JSONArray m = new JSONArray();
            for (double v : ownerMfcc) m.put(v);
            JSONObject o = new JSONObject()
                    .put("enrolled", enrolled)
                    .put("enabled", enabled)
                    .put("strictness", strictness)
                    .put("f0_mean", ownerF0Mean)
                    .put("f0_std", ownerF0Std)
                    .put("centroid", ownerCentroid)
                    .put("samples", enrollSamplesCount)
                    .put("mfcc", m);
            prefs.edit().putString(PREF_PROFILE, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Builds the common failure shape {"ok": false, "message": ...}; if even that fails, an empty
     * object is returned.
     */
    private static JSONObject errJson(String msg) {
        try {
            return new JSONObject().put("ok", false).put("message", msg);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
