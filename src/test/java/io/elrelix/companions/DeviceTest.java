/*
 * Checks FenrisNative's device-facing methods on a freshly launched activity: the notification
 * permission prompt, posting a notification and routing its tap, handing links to other apps, and
 * saving files to Downloads. Robolectric's shadows play the system, granting permissions,
 * recording started activities and keeping content inserts for the asserts to read back.
 */
package io.elrelix.companions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebLayer web;

    @Before
    public void launch() {
        // A new launch before each test, so events, prompts and inserts start empty.
        web = WebLayer.launch();
    }

    @Test
    public void notifyPermissionAnswersThePrompt() {
        // Sent without waiting, so the call stays open until answerPermissions replies to the
        // prompt.
        PluginCall asked = web.call("notifyPermission", null, 0);
        web.answerPermissions(false);
        assertEquals("{\"granted\":false}", asked.getResolved().toString());
        asked = web.call("notifyPermission", null, 0);
        web.answerPermissions(true);
        assertEquals("{\"granted\":true}", asked.getResolved().toString());
        // Once granted, a fresh notifyPermission resolves true without a prompt being answered.
        assertEquals("{\"granted\":true}", web.resolve("notifyPermission", null).toString());
    }

    @Test
    public void notifyPostsOnMessagesAndItsTapIsRoutedOnce() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        String options = "{\"title\":\"Hi\",\"body\":\"Hello\",\"route\":\"dm:7\"}";
        web.resolve("notify", options);
        // Without POST_NOTIFICATIONS granted, notify still resolves but posts nothing.
        assertEquals(0, notifications.size());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        web.resolve("notify", options);
        // The notification's id is the hashCode of its route string.
        Notification posted = notifications.getNotification("dm:7".hashCode());
        assertEquals("messages", posted.getChannelId());
        assertEquals("Hi", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The same tap intent is delivered twice, yet only one notificationClick event appears, so
        // a tap is routed once.
        web.controller.newIntent(tap);
        web.controller.newIntent(tap);
        assertEquals("[notificationClick {\"route\":\"dm:7\"}]", web.events.toString());
    }

    @Test
    public void openUrlHandsSafeLinksToAnotherApp() {
        // https, mailto and loopback http URLs are handed on as ACTION_VIEW intents with the URL
        // as their data.
        for (String url : new String[] {"https://example.com/a", "mailto:a@example.com", "http://127.0.0.1:8080/x"}) {
            web.resolve("openUrl", new JSObject().put("url", url).toString());
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + url, started.getAction() + " " + started.getData());
        }
        // Plain http to a non-loopback host, javascript, file and empty URLs are rejected with
        // bad_url.
        for (String url : new String[] {"http://example.com/a", "javascript:alert(1)", "file:///data/x", ""}) {
            assertEquals(url, "bad_url", web.call("openUrl", new JSObject().put("url", url).toString()).getErrorCode());
        }
        // With activity checking on and nothing able to handle the view intent, openUrl rejects
        // with no_browser.
        shadowOf(app).checkActivities(true);
        assertEquals("no_browser", web.call("openUrl", "{\"url\":\"https://example.com\"}").getErrorCode());
    }

    @Test
    public void saveFileWritesToDownloads() throws Exception {
        // The file's bytes arrive base64-encoded; the insert must name the file, its type and the
        // Download relative path.
        web.resolve("saveFile", "{\"b64\":\"aGVsbG8=\",\"filename\":\"a.txt\",\"mime\":\"text/plain\"}");
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("a.txt text/plain Download", values.getAsString(MediaStore.Downloads.DISPLAY_NAME) + " "
            + values.getAsString(MediaStore.Downloads.MIME_TYPE) + " " + values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        try (InputStream saved = app.getContentResolver().openInputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))) {
            // Row 1 is the first insert, and its bytes must read back as hello.
            assertEquals("hello", new String(saved.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A one-character b64 value, which cannot be decoded, rejects with save_failed.
        assertEquals("save_failed", web.call("saveFile", "{\"b64\":\"A\"}").getErrorCode());
    }
}
