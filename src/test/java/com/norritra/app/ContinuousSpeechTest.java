/*
 * Drives the ContinuousSpeech plugin through the Start harness: tests post calls, feed recognizer
 * callbacks with hear, move the main looper clock with pass, then check what reached JS and which
 * SpeechRecognizer is newest. Listener callbackIds registered before each test let sent() label
 * events by name. Re-arming shows as a new recognizer object from ShadowSpeechRecognizer; the same
 * object means no re-arm yet.
 */
package com.norritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContinuousSpeechTest {

    /**
     * Both silence extras are checked against one silenceMs option, so start must copy that value
     * into each key.
     */
    private static final String COMPLETE = "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS";
    private static final String POSSIBLY = "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS";

    private final Start app = new Start();
    /**
     * Keys are the callbackIds Start.call returned for addListener; events reaching JS carry those
     * ids.
     */
    private final Map<String, String> events = new HashMap<>();

    @Before
    public void launchAndListen() {
        app.launch();
        for (String event : List.of("partial", "sessionStart", "sessionEnd", "recError")) {
            events.put(app.call("ContinuousSpeech", "addListener", "{\"eventName\":\"" + event + "\"}"), event);
        }
    }

    private void call(String method, String options) {
        app.call("ContinuousSpeech", method, options);
    }

    /** What reached JS since the last look, each as "event data" or "method data". */
    private List<String> sent() throws JSONException {
        List<String> out = new ArrayList<>();
        for (String reply : app.replies()) {
            JSONObject o = new JSONObject(reply);
            String id = o.getString("callbackId");
            // Listener events are labeled by event name, other replies by methodName; optString
            // gives "" when data is absent, hence "stop " below.
            out.add(events.getOrDefault(id, o.getString("methodName")) + " " + o.optString("data"));
        }
        return out;
    }

    private static SpeechRecognizer latest() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static Intent armed() {
        return shadowOf(latest()).getLastRecognizerIntent();
    }

    @Test
    public void listensAndReArmsAfterAFinalResult() throws Exception {
        call("start", "{\"language\":\"en-US\",\"silenceMs\":1800}");
        assertEquals(List.of("start {\"started\":true}"), sent());
        SpeechRecognizer first = latest();
        assertEquals("en-US", armed().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(armed().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(1800, armed().getIntExtra(COMPLETE, 0));
        assertEquals(1800, armed().getIntExtra(POSSIBLY, 0));

        // ready becomes sessionStart, and a final result goes out as one more partial with the
        // full text, then sessionEnd.
        app.hear("ready", "");
        app.hear("partial", "hello");
        app.hear("final", "hello world");
        assertEquals(List.of("sessionStart {}", "partial {\"text\":\"hello\"}",
                "partial {\"text\":\"hello world\"}", "sessionEnd {}"), sent());

        // The loop re-arms 900 ms after a final result: at 899 ms the recognizer is unchanged, at
        // 900 a new one exists and the old is destroyed.
        app.pass(899);
        assertSame(first, latest());
        app.pass(1);
        assertNotSame(first, latest());
        assertTrue(shadowOf(first).isDestroyed());
    }

    @Test
    public void startKeepsTheLastSilenceAndPartialsSkipBlanksAndRebuildOnAWipe() throws Exception {
        call("start", "{\"silenceMs\":1800}");
        // A later start with silenceMs 0 keeps the earlier 1800, and with no language given the
        // recognizer is armed for ko-KR.
        call("start", "{\"silenceMs\":0}");
        assertEquals("ko-KR", armed().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(1800, armed().getIntExtra(COMPLETE, 0));
        sent();

        SpeechRecognizer first = latest();
        // A whitespace-only partial sends nothing; the empty partial after "hello" ends the
        // session and re-arms after 900 ms like a final result.
        app.hear("partial", "  ");
        app.hear("partial", "hello");
        app.hear("partial", "");
        assertEquals(List.of("partial {\"text\":\"hello\"}", "sessionEnd {}"), sent());
        app.pass(900);
        assertNotSame(first, latest());
    }

    @Test
    public void stopSilencesTheOldRecognizer() throws Exception {
        call("start", "{}");
        SpeechRecognizer old = latest();
        // The listener sits in the shadow's private state; fetching it lets the test deliver
        // callbacks after stop, as a late service would.
        Object state = ReflectionHelpers.callInstanceMethod(shadowOf(old), "getState");
        RecognitionListener late = ReflectionHelpers.getField(state, "recognitionListener");

        call("stop", "{}");
        // Neither late callback may reach JS and no retry may fire within 5 s; only the three
        // method replies are expected.
        late.onPartialResults(Start.results("late"));
        late.onError(SpeechRecognizer.ERROR_NO_MATCH);
        app.pass(5000);
        call("isListening", "{}");

        assertEquals(List.of("start {\"started\":true}", "stop ", "isListening {\"listening\":false}"), sent());
        assertTrue(shadowOf(old).isDestroyed());
        assertSame(old, latest());
    }

    @Test
    public void pauseStopsTheMicrophoneAndResumeReArmsIt() throws Exception {
        call("start", "{}");
        SpeechRecognizer first = latest();
        // pause destroys the recognizer and builds none, yet isListening stays true; resume then
        // builds one at once.
        call("pause", "{}");
        app.pass(5000);
        assertTrue(shadowOf(first).isDestroyed());
        assertSame(first, latest());
        call("isListening", "{}");
        assertTrue(sent().contains("isListening {\"listening\":true}"));

        call("resume", "{}");
        assertNotSame(first, latest());
    }

    @Test
    public void restartRebuildsTheRecognizerAtOnce() {
        call("start", "{}");
        SpeechRecognizer first = latest();
        app.pass(900);

        call("restart", "{}");
        assertNotSame(first, latest());
        assertTrue(shadowOf(first).isDestroyed());
    }

    @Test
    public void fatalErrorsEndTheLoop() throws Exception {
        // Each of these errors sends its code in recError with no sessionEnd, turns listening
        // false and is never retried. Each round starts afresh, so Map.of's order does not matter.
        Map<Integer, String> fatal = Map.of(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "not-allowed",
                SpeechRecognizer.ERROR_AUDIO, "audio-capture",
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, "language-not-supported");
        for (Map.Entry<Integer, String> e : fatal.entrySet()) {
            call("start", "{}");
            SpeechRecognizer armed = latest();
            sent();
            app.hear("error", String.valueOf(e.getKey()));
            app.pass(5000);
            call("isListening", "{}");
            assertEquals(List.of("recError {\"code\":\"" + e.getValue() + "\"}", "isListening {\"listening\":false}"),
                    sent());
            assertSame(armed, latest());
            assertTrue(shadowOf(armed).isDestroyed());
        }
    }

    @Test
    public void aNetworkErrorRetriesAfter1500Ms() throws Exception {
        call("start", "{}");
        SpeechRecognizer first = latest();
        sent();
        app.hear("error", String.valueOf(SpeechRecognizer.ERROR_NETWORK));
        // A network error sends recError then sessionEnd and retries after exactly 1500 ms, per
        // the 1499 and 1 ms steps.
        assertEquals(List.of("recError {\"code\":\"network\"}", "sessionEnd {}"), sent());
        app.pass(1499);
        assertSame(first, latest());
        app.pass(1);
        assertNotSame(first, latest());
    }

    /** Waits ms after an error, checks the recognizer is still the old one, then 1 ms more for a new one. */
    private void reArmsAfter(int error, long ms) {
        SpeechRecognizer before = latest();
        app.hear("error", String.valueOf(error));
        if (ms > 0) {
            app.pass(ms - 1);
            assertSame(before, latest());
            app.pass(1);
        }
        assertNotSame(before, latest());
    }

    @Test
    public void quickFailuresBackOffAndBusyWaitsAtLeast600Ms() throws Exception {
        call("start", "{}");
        // Traced delays: two quick failures wait 900 ms each, the third 1200 ms; after 1500 quiet
        // ms a no-match re-arms at once, while a busy error still waits 600 ms.
        reArmsAfter(SpeechRecognizer.ERROR_NO_MATCH, 900);
        reArmsAfter(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, 900);
        reArmsAfter(SpeechRecognizer.ERROR_NO_MATCH, 1200);
        assertTrue(sent().contains("sessionEnd {}"));
        app.pass(1500);
        reArmsAfter(SpeechRecognizer.ERROR_NO_MATCH, 0);
        app.pass(1500);
        reArmsAfter(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, 600);
    }

    @Test
    public void noRecognitionServiceIsServiceNotAllowed() throws Exception {
        shadowOf(Start.context().getPackageManager()).removeResolveInfosForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), "com.google.android.as");
        call("start", "{}");
        call("isListening", "{}");
        assertEquals(List.of("start {\"started\":true}", "recError {\"code\":\"service-not-allowed\"}",
                "isListening {\"listening\":false}"), sent());
    }
}
