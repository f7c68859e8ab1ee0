/*
 * Plays the app's web layer in Robolectric tests. start installs the key-store provider, builds
 * MainActivity through its full setup and registers a listener for each name in EVENTS, so every
 * event raised later is recorded in events. Tests then call plugin methods through the bridge and
 * wait for answers with await, which idles the main looper and also completes the init of every
 * new TextToSpeech engine. answerPermissions replays the user's reply to an open prompt, while
 * speechDevice and heard build the device's speech services and the recognizer's results.
 */
package io.elrelix.companions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.AndroidKeyStore;

/**
 * The host's part for the tests and the start: Android launches MainActivity, and this plays the
 * web layer, calling FenrisNative through the bridge and hearing its events.
 */
final class WebLayer {

    /**
     * Only events with these names are recorded; any other name has no listener and is lost.
     */
    static final String[] EVENTS = {
        "notificationClick", "pairDone", "ttsLevel", "sttState", "sttLevel", "sttPartial"};

    /**
     * A weak set of engines whose init await has already reported, so each engine gets onInit
     * once; it is static and is shared by every WebLayer in the process.
     */
    private static final Set<TextToSpeech> ENGINES = Collections.newSetFromMap(new WeakHashMap<>());

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** Every event heard, as "name {data}". */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Starts the app with the launcher intent. */
    static WebLayer launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static WebLayer start(Intent intent) {
        return start(intent, null);
    }

    /** Starts the app with intent; each event goes to heard too, if given. */
    static WebLayer start(Intent intent, Consumer<String> heard) {
        // Installed before the activity is built, so the provider already exists when setup runs;
        // the keys themselves live in a static map and outlive each install.
        AndroidKeyStore.install();
        // setup() runs the whole activity start, so the bridge and its loaded plugins exist once
        // it returns.
        return new WebLayer(Robolectric.buildActivity(MainActivity.class, intent).setup(), heard);
    }

    private WebLayer(ActivityController<MainActivity> controller, Consumer<String> heard) {
        this.controller = controller;
        this.activity = controller.get();
        // Listeners are added only after setup, so events raised during load reach them only if
        // they were raised with retain.
        for (String name : EVENTS) {
            activity.getBridge().addListener("FenrisNative", name, data -> {
                // The data is rendered by JSONObject.toString, and the tests compare these lines
                // as exact strings.
                String line = name + " " + data;
                events.add(line);
                if (heard != null) heard.accept(line);
            });
        }
    }

    /** Calls a FenrisNative method and waits up to timeoutMs for its answer. */
    PluginCall call(String method, String options, long timeoutMs) {
        // The bridge runs the plugin method before returning, so the call may already be answered
        // or may still wait on work posted to the looper.
        PluginCall call = activity.getBridge().call("FenrisNative", method, json(options));
        // With timeoutMs 0 this only idles, and the call may come back unanswered.
        await(call::isAnswered, timeoutMs);
        return call;
    }

    PluginCall call(String method, String options) {
        return call(method, options, 10000);
    }

    /** The resolve's data; fails on a reject or no answer. */
    JSObject resolve(String method, String options) {
        PluginCall call = call(method, options);
        // A reject and a timeout both leave getResolved null; after a timeout the code and message
        // in the error are both null.
        if (call.getResolved() == null) {
            throw new AssertionError(method + ": " + call.getErrorCode() + " " + call.getErrorMessage());
        }
        return call.getResolved();
    }

    /** The user's answer to the open permission prompt, handed back as Android does. */
    void answerPermissions(boolean grant) {
        // The permission request shows up as an activity started for result, and taking it
        // consumes it, so every answer needs a prompt of its own.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (prompt == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
            throw new IllegalStateException("no permission prompt");
        }
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The grant state is set before the result is delivered, so a permission callback that
        // checks getPermissionState sees the user's answer.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        else shadowOf(activity.getApplication()).denyPermissions(names);
        // Handing back the prompt's own intent lets Robolectric match its request code, so the
        // bridge runs the callback it stored for that code.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The device's speech: a recognition service, and a TTS engine with two voices. */
    static void speechDevice() {
        // A ResolveInfo registered for RecognitionService.SERVICE_INTERFACE makes a recognition
        // service resolvable on this device.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
            new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        // en-us-x-one is high quality and needs no network; en-gb-x-two is normal quality and
        // needs the network.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-one", Locale.US, Voice.QUALITY_HIGH,
            Voice.LATENCY_NORMAL, false, new HashSet<>()));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-two", Locale.UK, Voice.QUALITY_NORMAL,
            Voice.LATENCY_NORMAL, true, new HashSet<>()));
    }

    /** What the recognizer hands the app when it hears text. */
    static Bundle heard(String text) {
        Bundle results = new Bundle();
        // The recognizer hands over a list of candidates, so this yields a list holding just the
        // one text.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    /**
     * Runs the main looper until done holds or timeoutMs passes; answers done. A TTS engine that
     * the app creates meanwhile reports success, as the device's does.
     */
    static boolean await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // add is false for an engine already seen, so onInit fires once per engine; continue
            // then idles again because the init may have posted more work.
            if (engine != null && ENGINES.add(engine)) {
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                continue;
            }
            // done is tested only after an idle, so a done that is always true still runs the
            // looper once.
            if (done.getAsBoolean()) return true;
            // done is tested before the deadline, so a timeout of 0 still gets one check; false
            // means it ran out.
            if (System.currentTimeMillis() > end) return false;
            try {
                // The short sleep gives other threads time to answer before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and reports the wait as not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    static JSObject json(String text) {
        try {
            // null or empty text becomes {}, so json(null) gives an empty object; other text must
            // be a JSON object.
            return JSObject.fromJSONObject(new JSONObject(text == null || text.isEmpty() ? "{}" : text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + text, e);
        }
    }
}
