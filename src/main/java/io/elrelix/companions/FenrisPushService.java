/*
 * Turns an incoming FCM data message into a system notification, returning early if the payload is
 * empty, the app is visible or notifications are disabled. onMessageReceived reads payload keys
 * through val, picks a channel from the kind, creates that channel on Android 8+ if needed, works
 * out a tap route and a notification id, then builds and posts the notification. The static
 * appVisible flag is shared state read on every message.
 */
package io.elrelix.companions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Native push (FCM). Builds a notification from the data payload; the
 * notification's own tap-intent opens the app.
 */
public class FenrisPushService extends FirebaseMessagingService {

    private static final String EXTRA_ROUTE = "fenris_route";
    static final String CH_MESSAGES = "messages";
    static final String CH_NOTICES = "notices";

    // While the app is visible, no system notification is posted.
    static volatile boolean appVisible = false;

    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data == null || data.isEmpty()) return;
        // Foreground: skip the system notification.
        if (appVisible) return;

        Context ctx = getApplicationContext();
        // Returning here also skips creating the channel, so a channel is first made only on a
        // message that will actually be shown.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;

        String kind = val(data, "kind", "notice");
        String title = val(data, "title", "Fenris Companions");
        String body = val(data, "body", "");
        String earlier = val(data, "their", ""); // earlier message shown in the thread
        // Any kind other than "message", including a missing kind (which defaults to "notice"),
        // goes to the notices channel.
        boolean isMsg = "message".equals(kind);
        String channel = isMsg ? CH_MESSAGES : CH_NOTICES;

        // Android 8+: channel exists with the right importance (messages pop).
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so the name and importance here only take effect
        // the first time the channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(channel) == null) {
            nm.createNotificationChannel(new NotificationChannel(channel,
                    isMsg ? "Messages" : "Notices and openings",
                    NotificationManager.IMPORTANCE_HIGH));
        }

        // Tap → route handed to MainActivity: dm:<id>, group:<id>, or JSON {name}.
        String route;
        // The checks run in order and the first match wins: with instance_id "42" and any
        // group_id, the route is "dm:42". Because val has already rejected null and empty values,
        // the get here returns a non-empty id.
        if (!val(data, "instance_id", "").isEmpty()) route = "dm:" + data.get("instance_id");
        else if (!val(data, "group_id", "").isEmpty()) route = "group:" + data.get("group_id");
        else if ("opening".equals(kind)) route = "{\"name\":\"store\"}";
        else route = "{\"name\":\"home\"}";

        // With no tag, the id comes from the kind, so every untagged "message" shares one id and
        // each new one replaces the last.
        int id = val(data, "tag", kind).hashCode(); // same tag replaces the earlier notification
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_ROUTE, route);
        // Using the notification id as the request code gives each id its own PendingIntent, and
        // FLAG_UPDATE_CURRENT makes a repeat id carry the newest route.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_fenris)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setCategory(isMsg ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // DMs: messaging style stacks the earlier message behind the new one.
        if (isMsg && !earlier.isEmpty()) {
            // The earlier message is stamped one millisecond before the new one so it is listed
            // first.
            long now = System.currentTimeMillis();
            Person me = new Person.Builder().setName("You").build();
            // The payload title is used as the other sender's display name.
            Person them = new Person.Builder().setName(title).build();
            b.setStyle(new NotificationCompat.MessagingStyle(me)
                    .addMessage(earlier, now - 1, me)
                    .addMessage(body, now, them));
        } else {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        // If posting throws SecurityException, the notification is dropped with no retry or log.
        try {
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignore) { /* POST_NOTIFICATIONS denied */ }
    }

    /**
     * Treats null and empty the same: an empty "title" yields "Fenris Companions".
     */
    private static String val(Map<String, String> d, String k, String def) {
        String v = d.get(k);
        return v == null || v.isEmpty() ? def : v;
    }
}
