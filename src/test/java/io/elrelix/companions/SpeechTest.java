/*
 * Robolectric tests that drive the app's speech features the way the web layer does. Each test
 * starts a fresh app, calls FenrisNative methods by name and checks each call's answer and the
 * events recorded in web.events. The text-to-speech tests check the chosen voice, the speaking
 * events and how a stop answers every queued speak. The speech-to-text tests fire the recognizer's
 * callbacks through Robolectric's shadow and check results, events, permission handling, error
 * codes and the single retry. Only tests that call WebLayer.speechDevice have a recognition
 * service and voices, so sttRefuses gets no_stt once the microphone is granted.
 */
package io.elrelix.companions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;


@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * Made anew by launch before every test, so each test has its own activity, plugin and event
     * list.
     */
    private WebLayer web;

    @Before
    public void launch() {
        web = WebLayer.launch();
    }

    /**
     * Reads the most recently created recognizer each time rather than caching it, because a retry
     * creates a new one and later triggers must reach that one.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Starts listening; the recognizer is created on the main looper. */
    private PluginCall listen(String options) {
        // A timeout of 0 only idles the main looper and returns the call unanswered, since a
        // listen stays open until the recognizer reports.
        PluginCall call = web.call("sttListen", options, 0);
        // With a done that is always true, await idles the looper until no new TTS engine turns
        // up, then returns at once.
        WebLayer.await(() -> true, 0);
        return call;
    }

    @Test
    public void ttsSpeaksWithTheChosenVoice() throws Exception {
        // Index 1 is the second voice that speechDevice adds.
        WebLayer.speechDevice();
        assertEquals("en-gb-x-two", web.resolve("ttsVoices", null).getJSONArray("voices").getJSONObject(1).getString("name"));
        // resolve waits for the answer, so by the next line the shadow engine holds the spoken
        // text and the voice in use.
        assertEquals("{\"done\":true}", web.resolve("ttsSpeak", "{\"text\":\"Hello\",\"voice\":\"en-gb-x-two\"}").toString());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Hello", engine.getLastSpokenText());
        assertEquals("en-gb-x-two", engine.getCurrentVoice().getName());
        // The speak is framed by exactly two ttsLevel events, true at its start and false at its
        // end.
        assertEquals("[ttsLevel {\"speaking\":true}, ttsLevel {\"speaking\":false}]", web.events.toString());
    }

    @Test
    public void ttsStopAnswersEveryWaitingSpeakOnce() {
        // Only makes the engine exist and lets await report its init before the two speaks.
        web.resolve("ttsVoices", null);
        // Both wait in the engine's queue when the stop comes.
        PluginCall first = web.activity.getBridge().call("FenrisNative", "ttsSpeak", WebLayer.json("{\"text\":\"one\"}"));
        PluginCall second = web.activity.getBridge().call("FenrisNative", "ttsSpeak", WebLayer.json("{\"text\":\"two\"}"));
        web.resolve("ttsStop", null);
        assertEquals("{\"done\":false}", first.getResolved().toString());
        assertEquals("{\"done\":false}", second.getResolved().toString());
        // The engine's own callbacks for the stopped utterances answer nothing more.
        WebLayer.await(() -> false, 100);
        assertEquals(2, web.events.stream().filter(e -> e.equals("ttsLevel {\"speaking\":false}")).count());
    }

    @Test
    public void sttListensOnceTheMicrophoneIsGranted() {
        WebLayer.speechDevice();
        // True only because speechDevice registered a recognition service.
        assertEquals(true, web.resolve("sttAvailable", null).optBoolean("available"));
        PluginCall listen = listen("{\"language\":\"de-DE\"}");
        // The listen left a permission prompt open, and granting it lets the plugin go on to
        // create the recognizer.
        web.answerPermissions(true);
        WebLayer.await(() -> true, 0);
        assertEquals("de-DE", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // The plugin reports an RMS of 4 as level 0.5; this pins that one point of its scale.
        recognizer().triggerOnRmsChanged(4f);
        recognizer().triggerOnPartialResults(WebLayer.heard("hel"));
        // Final results resolve the listen, while the partial result above only raised an
        // sttPartial event.
        recognizer().triggerOnResults(WebLayer.heard("hello"));
        assertEquals("{\"text\":\"hello\"}", listen.getResolved().toString());
        assertEquals("[sttState {\"state\":\"listening\"}, sttLevel {\"level\":0.5}, sttPartial {\"text\":\"hel\"}]",
            web.events.toString());
    }

    @Test
    public void sttRefusesWithoutTheMicrophoneOrARecognizer() {
        // No speechDevice here: the first listen is denied at the prompt, and the second is
        // granted but finds no recognizer.
        PluginCall listen = listen(null);
        web.answerPermissions(false);
        assertEquals("mic_denied", listen.getErrorCode());
        listen = listen(null);
        web.answerPermissions(true);
        WebLayer.await(() -> true, 0);
        assertEquals("no_stt", listen.getErrorCode());
    }

    @Test
    public void sttErrorsCancelAndTheOneRetryWithoutOnDevice() {
        WebLayer.speechDevice();
        // With the microphone already granted, listen opens no prompt and starts recognising at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PluginCall listen = listen(null);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("stt_network", listen.getErrorCode());

        listen = listen(null);
        // A no-match after a partial result resolves with the partial text instead of rejecting.
        recognizer().triggerOnPartialResults(WebLayer.heard("almost"));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("{\"text\":\"almost\"}", listen.getResolved().toString());

        listen = listen(null);
        // Kept so the retry below can be shown to use a new recognizer.
        SpeechRecognizer onDevice = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Language not supported triggers the one retry, which uses a new recognizer with
        // EXTRA_PREFER_OFFLINE false; the retry's own language error then rejects with
        // stt_language and does not retry again.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        WebLayer.await(() -> true, 0);
        assertNotSame(onDevice, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(recognizer().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertEquals("stt_language", listen.getErrorCode());

        listen = listen(null);
        // Cancelling resolves the open listen with empty text instead of rejecting it.
        web.resolve("sttCancel", null);
        assertEquals("{\"text\":\"\"}", listen.getResolved().toString());
    }
}
