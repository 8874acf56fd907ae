/*
 * Keeps Android speech recognition running as a loop of short cycles on the main thread. start()
 * stores the settings and posts beginSession, which tears down any previous recognizer and builds
 * a new one with a Listener stamped with the current generation. Each result, wiped partial or
 * recoverable error ends in scheduleRestart, which spaces starts at least MIN_RESTART_GAP_MS apart
 * and posts beginSession again. The loop ends when stop(), pause() or a fatal error clears
 * listening or sets paused. Because teardown bumps the shared generation counter, callbacks from a
 * destroyed recognizer do nothing, and quickFailures lengthens the delay when cycles fail soon
 * after starting.
 */
package com.norritra.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * Continuous speech recognition that builds a fresh SpeechRecognizer for
 * every utterance cycle and re-arms it after each result or error.
 *
 * Events emitted to JS: partial, sessionStart, sessionEnd, recError
 */
@CapacitorPlugin(name = "ContinuousSpeech")
public class ContinuousSpeechPlugin extends Plugin {

    private static final String TAG = "EchoSpeech";
    private static final boolean DEBUG_LOG = false; // set true while debugging

    /**
     * All recognizer creation, teardown and restart timers run through this main-looper handler,
     * so the recognizer and the non-volatile fields are only touched on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SpeechRecognizer recognizer;
    /**
     * Both flags are volatile because plugin methods write them and main-thread code reads them;
     * scheduleRestart and beginSession return early unless listening is true and paused is false.
     */
    private volatile boolean listening = false;
    private volatile boolean paused = false;
    private String language = "ko-KR";
    /**
     * A positive silenceMs from start() replaces this value; otherwise the value from the previous
     * start stays in effect.
     */
    private int silenceMs = 2500;           // silence length passed to the recognizer
    private long sessionStartedAt = 0L;

    private long since() { return sessionStartedAt == 0L ? 0L : System.currentTimeMillis() - sessionStartedAt; }

    /**
     * This is the time the most recent beginSession created a recognizer; both the restart spacing
     * and backoff() measure from it.
     */
    private long lastStartAt = 0L;
    /**
     * This is true while a delayed beginSession is pending, so at most one restart is ever queued.
     */
    private boolean restartScheduled = false;
    private int quickFailures = 0;
    private String lastText = "";   // last non-empty partial, to notice when the recognizer wipes it
    private int generation = 0;     // bumps on every teardown; late async callbacks check this

    private static final long MIN_RESTART_GAP_MS = 900L;

    // ── Public API (called from JS) ─────────────────────────────────────

    @PluginMethod
    public void start(PluginCall call) {
        // The language falls back to ko-KR on every call that omits it, unlike silenceMs.
        language = call.getString("language", "ko-KR");
        Integer s = call.getInt("silenceMs");
        if (s != null && s > 0) silenceMs = s;
        listening = true;
        paused = false;
        quickFailures = 0;
        sessionStartedAt = System.currentTimeMillis();
        log("듣기 시작 (침묵 참는 시간 " + silenceMs + "ms)");
        // The call resolves with started true before beginSession runs, so an unavailable
        // recognizer is reported later through recError rather than as a rejection.
        main.post(this::beginSession);
        JSObject ret = new JSObject();
        ret.put("started", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        listening = false;
        paused = false;
        // Clearing listening first makes any queued restart return early when it fires.
        main.post(this::teardown);
        call.resolve();
    }

    @PluginMethod
    public void isListening(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("listening", listening);
        call.resolve(ret);
    }

    /**
     * Stop the recognizer WITHOUT ending the session, so it can be re-armed
     * later with resume().
     */
    @PluginMethod
    public void pause(PluginCall call) {
        // Repeated pauses are ignored. listening stays true, and the generation bump in teardown
        // silences the cancelled recognizer's callbacks.
        if (listening && !paused) {
            paused = true;
            log("⏸ 영어 재생 중 — 인식 잠시 멈춤");
            main.post(this::teardown);   // cancel mic
        }
        call.resolve();
    }

    /** Re-arm recognition after pause. */
    @PluginMethod
    public void resume(PluginCall call) {
        if (paused) {
            paused = false;
            // The failure count is reset so backoff starts fresh after a deliberate stop.
            quickFailures = 0;
            log("▶ 영어 재생 끝 — 인식 다시 시작");
            // A delay of 0 still honours MIN_RESTART_GAP_MS. Scheduled on the main thread, as the
            // recognizer callbacks schedule theirs.
            main.post(() -> scheduleRestart(0));
        }
        call.resolve();
    }

    /**
     * A sentence was completed — rebuild the recognizer now instead of waiting
     * for the current one to end on its own.
     */
    @PluginMethod
    public void restart(PluginCall call) {
        if (listening && !paused) {
            log("↻ 문장 확정 — 인식을 새 판으로 갈아끼움");
            quickFailures = 0;
            // The current recognizer keeps running until the new beginSession tears it down. If a
            // restart is already pending, this call changes nothing. For example, with a start 300
            // ms ago, the delay is 600 ms.
            main.post(() -> scheduleRestart(0));
        }
        call.resolve();
    }

    // ── Internals ───────────────────────────────────────────────────────

    /** Destroy the current recognizer, cancelling its callbacks via a generation bump. */
    private void teardown() {
        // The counter is bumped even when no recognizer exists, so every earlier Listener becomes
        // stale.
        generation++;
        if (recognizer != null) {
            // Each step is guarded separately so that a throw from cancel still lets destroy run
            // and the field still gets cleared. The listener is detached first so that cancel's
            // own callbacks are not delivered.
            try { recognizer.setRecognitionListener(null); } catch (Exception ignored) {}
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    /** Build & start a fresh recognizer for the next utterance cycle. */
    private void beginSession() {
        // Delayed or posted calls can arrive after stop or pause, so this check drops them.
        if (!listening || paused) return;

        // A missing recognition service is fatal: the loop ends without scheduling a retry.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            emitError("service-not-allowed");
            listening = false;
            return;
        }

        // Teardown must come before generation is read; only then does the new Listener's gen
        // match, leaving every older Listener stale.
        teardown();                     // invalidate any prior instance's callbacks
        final int gen = generation;
        lastStartAt = System.currentTimeMillis();
        // lastText is reset so that wiped-partial detection compares only within this cycle.
        lastText = "";

        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(new Listener(gen));

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        // These keys match RecognizerIntent's speech-input length extras. Both silence thresholds
        // use silenceMs, and a 60000 ms minimum asks for at least a minute of listening.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", silenceMs);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", silenceMs);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 60000);

        try {
            recognizer.startListening(intent);
            log("→ 인식기에 듣기 요청 (" + gen + "판)");
        } catch (Exception e) {
            log("→ 듣기 요청 실패: " + e.getMessage());
            // A failed start is retried no sooner than 800 ms later; the half-built recognizer
            // stays in the field until the next beginSession tears it down.
            scheduleRestart(800);
        }
    }

    /**
     * Re-arm the next utterance cycle, keeping at least MIN_RESTART_GAP_MS
     * between recognizer starts. Main thread only.
     */
    private void scheduleRestart(long minDelayMs) {
        if (!listening || paused) return;
        if (restartScheduled) return;
        long sinceLast = System.currentTimeMillis() - lastStartAt;
        // The delay is the larger of the requested delay and the remaining gap. For example, a
        // request of 0 made 300 ms after the last start waits 600 ms, while one made 2000 ms after
        // waits 0 ms.
        long delay = Math.max(minDelayMs, MIN_RESTART_GAP_MS - sinceLast);
        if (delay < 0) delay = 0;
        restartScheduled = true;
        main.postDelayed(() -> {
            // The flag is cleared before beginSession so that a start failure inside it can
            // schedule another retry.
            restartScheduled = false;
            beginSession();
        }, delay);
    }

    /**
     * This returns "" for a missing bundle, list or entry so callers can use isEmpty instead of
     * null checks. Only the top hypothesis is read, matching EXTRA_MAX_RESULTS of 1.
     */
    private String firstMatch(Bundle results) {
        if (results == null) return "";
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) return "";
        String m = matches.get(0);
        return m == null ? "" : m;
    }

    private void emitText(String text) {
        // Blank or whitespace-only text is never sent to JS.
        if (text == null || text.trim().isEmpty()) return;
        JSObject ret = new JSObject();
        ret.put("text", text);
        notifyListeners("partial", ret);
    }

    private void emitSessionEnd() {
        JSObject ret = new JSObject();
        notifyListeners("sessionEnd", ret);
    }

    private void emitError(String code) {
        JSObject ret = new JSObject();
        ret.put("code", code);
        notifyListeners("recError", ret);
    }

    /**
     * These names appear only in log messages; JS receives the short codes from emitError instead.
     */
    private static String errorName(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_AUDIO: return "마이크 오류";
            case SpeechRecognizer.ERROR_CLIENT: return "클라이언트(대개 우리가 취소한 것)";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "권한 없음";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "언어 지원 안 함";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "언어를 쓸 수 없음";
            case SpeechRecognizer.ERROR_NETWORK: return "네트워크";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "네트워크 시간초과";
            case SpeechRecognizer.ERROR_NO_MATCH: return "알아듣지 못함";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "인식기 사용 중";
            case SpeechRecognizer.ERROR_SERVER: return "서버";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "말이 없어 시간초과";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "인식 서비스 연결 끊김";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT: return "인식 서비스 없음";
            default: return "기타";
        }
    }

    private void log(String msg) {
        if (DEBUG_LOG) android.util.Log.d(TAG, msg);
    }

    // ── RecognitionListener ─────────────────────────────────────────────

    private class Listener implements RecognitionListener {
        private final int gen;
        Listener(int gen) { this.gen = gen; }
        /**
         * A Listener is stale once any teardown has run after it was created.
         */
        private boolean stale() { return gen != generation; }

        @Override public void onReadyForSpeech(Bundle params) {
            if (stale()) return;
            log("· 준비됨 (" + gen + "판 — 이제 들을 수 있음)");
            JSObject ret = new JSObject();
            notifyListeners("sessionStart", ret);
        }
        @Override public void onBeginningOfSpeech() { if (!stale()) log("· 말 시작 감지"); }
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() { if (!stale()) log("· 말 끝 감지"); }

        @Override public void onEvent(int eventType, Bundle params) {}

        @Override public void onPartialResults(Bundle results) {
            if (stale()) return;
            String text = firstMatch(results);
            log("  중간결과: " + (text.isEmpty() ? "(없음)" : text));
            // A non-empty partial followed by an empty one means the recognizer dropped what it
            // heard, so the cycle is ended early. The old recognizer stays active until the
            // restart tears it down.
            if (text.isEmpty() && !lastText.isEmpty()) {
                log("  ⚠ 인식기가 들은 말을 스스로 지웠다 — 새 판으로 갈아끼움");
                emitSessionEnd();
                scheduleRestart(0);
                return;
            }
            // Only real speech resets the quick-failure count.
            if (!text.isEmpty()) { lastText = text; quickFailures = 0; }
            emitText(text);
        }

        @Override public void onResults(Bundle results) {
            if (stale()) return;
            String text = firstMatch(results);
            log("  최종결과: " + (text.isEmpty() ? "(없음)" : text) + "  → 한 판 끝");
            // The final text is emitted before sessionEnd so JS can commit it before the cycle
            // closes.
            emitText(text);
            emitSessionEnd();
            scheduleRestart(0);
        }

        @Override public void onError(int error) {
            if (stale()) return;
            log("  오류 코드 " + error + " (" + errorName(error) + ")");
            switch (error) {
                // Permission, audio and language errors stop the loop for good without sending
                // sessionEnd. Network errors retry after at least 1500 ms.
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    emitError("not-allowed");
                    listening = false;          // permission problem — stop the loop
                    teardown();
                    return;
                case SpeechRecognizer.ERROR_AUDIO:
                    emitError("audio-capture");
                    listening = false;
                    teardown();
                    return;
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    emitError("network");
                    emitSessionEnd();
                    scheduleRestart(1500);
                    return;
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    emitError("language-not-supported");
                    listening = false;
                    teardown();
                    return;
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    // Normal silence — still "ended". Report and re-arm.
                    emitSessionEnd();
                    // Silence re-arms immediately unless recent cycles also failed quickly.
                    scheduleRestart(backoff());
                    return;
                case SpeechRecognizer.ERROR_CLIENT:
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    // Busy / client hiccup — re-arm with a small backoff so we never spin.
                    emitSessionEnd();
                    // Busy and client errors wait at least 600 ms so failing cycles cannot restart
                    // back to back.
                    scheduleRestart(Math.max(600, backoff()));
                    return;
                default:
                    emitSessionEnd();
                    scheduleRestart(Math.max(600, backoff()));
                    return;
            }
        }

        /**
         * This counts failures within 1500 ms of a start. With quickFailures at 0, a quick failure
         * gives count 1 and delay 0; the next gives 600, then 1200, and so on up to a 3000 cap. A
         * failure 1500 ms or more after the start resets the count and returns 0.
         */
        private long backoff() {
            long now = System.currentTimeMillis();
            if (now - lastStartAt < 1500) quickFailures++;
            else quickFailures = 0;
            if (quickFailures < 2) return 0;
            return Math.min(3000, (quickFailures - 1) * 600L);
        }
    }
}
