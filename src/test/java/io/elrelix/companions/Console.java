/*
 * Drives the app by hand from standard input, packaged as a JUnit test: main runs the test through
 * JUnitCore and exits with its outcome. run launches the activity, then passes each remaining line
 * to handle. handle either acts out a host event (a link, push, notification tap, permission
 * answer, speech result or lifecycle step) or passes the line to call as a plugin method. Every
 * line ends with settle, which waits on the calls held in pending and prints each answered one
 * once. It then reports activities the app started and new Downloads inserts; web stays null while
 * the app is closed.
 */
package io.elrelix.companions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: Android (Robolectric, SDK 35) launches MainActivity, the bridge loads FenrisNative,
 * and this plays the web layer and the host. It prints every event, and reads standard input a
 * line at a time: "METHOD {options}" calls FenrisNative; the other lines are what Android, the
 * browser, push, the user and the device do (see README). It ends at the end of its input.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

    /**
     * Methods that get the long wait in call: their timeoutMs, or 30000 when it is absent, plus
     * 2000 ms. For example, api with timeoutMs 5000 waits 7000 ms, while every other method waits
     * 300 ms.
     */
    private static final Set<String> BACKGROUND = Set.of("api", "get", "logout", "saveFile");

    private final Application app = RuntimeEnvironment.getApplication();
    /** Calls not yet answered, with their method. */
    private final Map<PluginCall, String> pending = new LinkedHashMap<>();
    /**
     * Handle on the running activity; null after close until a link or tap starts a new one
     * through deliver.
     */
    private WebLayer web;
    /**
     * Count of Downloads insert statements already printed, which is also the index of the next
     * one to print.
     */
    private int savedShown;

    /**
     * Lets the console run outside a test runner; failure traces go to stderr, and the exit code
     * is 0 only when the test succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebLayer.speechDevice();
        // A launcher intent, as when the user opens the app from the home screen.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        print("started MainActivity; FenrisNative loaded");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without echo, so input scripts can
            // carry their own comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            // A failing command prints its exception, and the loop goes on with the next line
            // instead of ending the session.
            try {
                handle(line);
            } catch (Exception error) {
                print("error " + error);
            }
            // A zero wait prints whatever this line made answerable and leaves slower calls
            // pending for later lines to report.
            settle(0);
        }
    }

    private void start(Intent intent) {
        web = WebLayer.start(intent, this::print);
    }

    /** Hands an intent to the running activity, or starts one with it. */
    private void deliver(Intent intent) {
        // While closed, the intent becomes the launch intent of a new activity, as a cold start
        // would.
        if (web == null) start(intent);
        else web.controller.newIntent(intent);
    }

    private void handle(String line) throws Exception {
        // Splits at the first space only: "tap 12" gives word "tap" and rest "12", a line with no
        // space gets an empty rest, and rest may itself hold spaces or JSON.
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        switch (word) {
            case "link": {
                // Whether a pairing is armed before the link; pair_handle being gone afterwards
                // shows this link took it.
                boolean armed = prefs().contains("pair_handle");
                // Counted before the link: its claim may finish before deliver returns.
                int heard = web == null ? 0 : web.events.size();
                deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                // A link that used up the pairing is claimed on a background thread.
                if (armed && !prefs().contains("pair_handle")) {
                    // Waits up to 25 s for a pairDone event newer than the heard events counted
                    // above, so an older pairDone cannot satisfy the wait.
                    WebLayer.await(() -> web.events.stream().skip(heard).anyMatch(e -> e.startsWith("pairDone")), 25000);
                }
                break;
            }
            case "push": {
                Map<String, String> data = new HashMap<>();
                // Every value in the JSON options is read as a string, since push data is a map of
                // strings.
                JSObject json = WebLayer.json(rest);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                // A fresh service is built and created for each push, and the message goes
                // straight to onMessageReceived.
                Robolectric.buildService(FenrisPushService.class).create().get()
                    .onMessageReceived(new RemoteMessage.Builder("console@fcm.googleapis.com").setData(data).build());
                break;
            }
            case "notifications":
                // Lists each active notification with its id, channel, title, text and the
                // fenris_route extra of the intent its tap would deliver.
                for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
                    Notification n = posted.getNotification();
                    print("notification " + posted.getId() + " channel=" + n.getChannelId()
                        + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " route=" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("fenris_route"));
                }
                break;
            case "tap": {
                // The id is one printed by the notifications command; an unknown id throws and is
                // printed as an error.
                int id = Integer.parseInt(rest);
                Notification n = shadowOf(notifications).getNotification(id);
                if (n == null) throw new IllegalArgumentException("no notification " + id);
                // Cancels the notification, then delivers the intent saved in its content
                // PendingIntent, which starts the app if it was closed.
                notifications.cancel(id);
                deliver(shadowOf(n.contentIntent).getSavedIntent());
                break;
            }
            case "grant":
            case "deny":
                // Answers the open permission prompt; only grant counts as a yes.
                web.answerPermissions(word.equals("grant"));
                break;
            case "partial":
            case "hear": {
                // Results built from rest go to the most recently created recognizer: hear
                // delivers them as final results, partial as partial ones.
                Bundle results = WebLayer.heard(rest);
                ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                if (word.equals("hear")) recognizer.triggerOnResults(results);
                else recognizer.triggerOnPartialResults(results);
                break;
            }
            case "stt-error":
                // rest is a numeric SpeechRecognizer error code.
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(Integer.parseInt(rest));
                break;
            case "hide":
                // Sends the activity to the background: pause, then stop.
                web.controller.pause().stop();
                break;
            case "show":
                // Brings a stopped activity back: restart, then resume.
                web.controller.restart().resume();
                break;
            case "close":
                // Full teardown; with web cleared, the next link or tap cold-starts the app and
                // plugin calls are refused.
                web.controller.pause().stop().destroy();
                web = null;
                break;
            default:
                // Any other word is taken as a FenrisNative method name, with rest as its JSON
                // options.
                call(word, rest);
        }
    }

    private void call(String method, String options) {
        if (web == null) throw new IllegalStateException("the app is closed");
        JSObject json = WebLayer.json(options);
        // Sent through the bridge as the web layer would; it stays in pending until an answer is
        // seen by settle.
        PluginCall call = web.activity.getBridge().call("FenrisNative", method, json);
        pending.put(call, method);
        // For example, api without timeoutMs waits 32000 ms, and notify waits 300 ms.
        long wait = BACKGROUND.contains(method) ? json.optLong("timeoutMs", 30000) + 2000 : 300;
        settle(wait);
        // Still unanswered after the wait; a later settle prints the answer once it arrives.
        if (pending.containsKey(call)) print("pending " + method);
    }

    /** Runs the main looper, lets the device answer, and prints what happened; waits for calls. */
    private void settle(long waitMs) {
        // Returns once every pending call is answered, or when waitMs runs out.
        WebLayer.await(() -> pending.keySet().stream().allMatch(PluginCall::isAnswered), waitMs);
        // Each answered call prints once, as its resolved data or as its rejection code and
        // message, then leaves pending; unanswered calls keep their order.
        for (Iterator<Map.Entry<PluginCall, String>> calls = pending.entrySet().iterator(); calls.hasNext(); ) {
            Map.Entry<PluginCall, String> entry = calls.next();
            PluginCall call = entry.getKey();
            if (!call.isAnswered()) continue;
            print(call.getResolved() != null ? entry.getValue() + " -> " + call.getResolved()
                : entry.getValue() + " rejected " + call.getErrorCode() + ": " + call.getErrorMessage());
            calls.remove();
        }
        Intent started;
        // Drains every activity started since the last settle, such as the view intents openUrl
        // hands on.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            print("started activity " + started.getAction() + " " + started.getData());
        }
        printSavedFiles();
    }

    /** Prints each file saved to Downloads since the last look: name, type, size. */
    private void printSavedFiles() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // savedShown moves past each printed insert, so every insert is reported exactly once.
        for (; savedShown < inserts.size(); savedShown++) {
            ContentValues values = inserts.get(savedShown).getContentValues();
            long size = -1;
            // The row id read back is savedShown + 1, so the first insert is row 1; if the read
            // fails, the size stays -1.
            try (InputStream in = app.getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, savedShown + 1))) {
                size = in.readAllBytes().length;
            } catch (Exception ignored) {
                // Size unknown.
            }
            print("saved to Downloads: " + values.getAsString(MediaStore.Downloads.DISPLAY_NAME) + " ("
                + values.getAsString(MediaStore.Downloads.MIME_TYPE) + ", " + size + " bytes)");
        }
    }

    /**
     * The preferences the link command checks for pair_handle.
     */
    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("fenris_native", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized because WebLayer.start is handed print too, so lines from other threads print
     * whole; flushing keeps output in step with input.
     */
    private synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
