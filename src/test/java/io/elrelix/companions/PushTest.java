/*
 * Feeds data-only push messages straight into FenrisPushService and checks the notifications it
 * posts. The asserts cover channel, title, the route a tap delivers, replacement under the same
 * tag, and silence while an activity is visible. posted finds a notification by tag.hashCode(),
 * and route reads the fenris_route extra from the intent saved in its content PendingIntent.
 */
package io.elrelix.companions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shadow of the application's notification manager, taken afresh in each setup.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void noActivityVisible() {
        // The flag is the process's; each test begins as a fresh process with no activity shown.
        FenrisPushService.appVisible = false;
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // pairs alternate key and value, so it must hold an even count.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        // A new service per message, with onMessageReceived called directly instead of through
        // delivery.
        Robolectric.buildService(FenrisPushService.class).create().get()
            .onMessageReceived(new RemoteMessage.Builder("test@fcm.googleapis.com").setData(data).build());
    }

    private Notification posted(String tag) {
        return notifications.getNotification(tag.hashCode());
    }

    private static String route(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("fenris_route");
    }

    @Test
    public void aMessageIsNotifiedAndItsTapOpensTheThread() {
        // instance_id 9 makes the tap route dm:9; the tag t gives the notification id
        // "t".hashCode().
        push("kind", "message", "title", "Ann", "body", "Hello", "their", "Earlier", "instance_id", "9", "tag", "t");
        Notification notification = posted("t");
        assertEquals("messages", notification.getChannelId());
        assertEquals("Ann", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Cold-starting the app with the tapped intent hands the route to the web layer as a
        // notificationClick event.
        WebLayer web = WebLayer.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("[notificationClick {\"route\":\"dm:9\"}]", web.events.toString());
    }

    @Test
    public void noNotificationWhileTheAppIsVisible() {
        // While the launched activity is resumed, the push posts nothing; after pause, the same
        // push posts one notification.
        WebLayer web = WebLayer.launch();
        push("kind", "notice", "body", "one");
        assertEquals(0, notifications.size());
        web.controller.pause();
        push("kind", "notice", "body", "one");
        assertEquals(1, notifications.size());
    }

    @Test
    public void routesChannelsAndTags() {
        // message with instance_id routes to dm:<id>, and notice with group_id routes to
        // group:<id> on the notices channel.
        push("kind", "message", "instance_id", "7", "group_id", "3", "tag", "a");
        push("kind", "notice", "group_id", "3", "tag", "b");
        push("kind", "opening", "tag", "c");
        push("kind", "notice", "tag", "d", "instance_id", "");
        push();
        assertEquals("dm:7", route(posted("a")));
        assertEquals("group:3", route(posted("b")));
        assertEquals("notices", posted("b").getChannelId());
        // An opening push routes to the store screen, given as a JSON route.
        assertEquals("{\"name\":\"store\"}", route(posted("c")));
        // A notice with an empty instance_id falls back to the home route.
        assertEquals("{\"name\":\"home\"}", route(posted("d")));
        // The same tag replaces its notification; with no tag, the kind is the tag.
        push("kind", "notice", "group_id", "4", "tag", "b");
        push("kind", "opening");
        // Reposting tag b with group 4 replaced the notification in place, so its route is now
        // group:4.
        assertEquals("group:4", route(posted("b")));
        // With no tag given, the notification is found under its kind.
        assertTrue(posted("opening") != null);
        assertEquals(5, notifications.size());
    }
}
