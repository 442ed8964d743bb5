/*
 * Tests MyFirebaseMessagingService by calling onMessageReceived with data-only messages and
 * reading the notification it posts from the NotificationManager shadow. receive() builds the data
 * map from key/value pairs and checks that the notification's channel exists. The tests cover a
 * link message, a retention count message, a plain message, and the sending of a new token
 * together with the signed-in user.
 */
package com.taldarel.mcpeaddons.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AppTestCase;
import com.taldarel.mcpeaddons.HelpActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages, as the messaging service receives them. */
public class PushMessageTest extends AppTestCase {

    /** The notification a message with this data shows; on SDK 26+ it is shown only on a channel that exists. */
    private Notification receive(MyFirebaseMessagingService service, String... pairs) {
        Map<String, String> data = new HashMap<>();
        // `pairs` alternates keys and values; an odd count throws when reading pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Each call reads the notification with id 0, so every message is checked right after it
        // is sent.
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        return shown;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void eachRouteShowsItsNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Notification news = receive(service, "url", "https://news.example/v2", "title", "News", "message", "Version 2 is out");
        assertEquals("Version 2 is out", text(news));
        // The content intent can hold several intents; the last one is the screen that opens, here
        // HelpActivity with the message's url.
        Intent[] opens = shadowOf(news.contentIntent).getSavedIntents();
        assertEquals(HelpActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals("https://news.example/v2", opens[opens.length - 1].getStringExtra("WEBVIEW_URL"));

        // The [COUNT] in message_format is replaced by addons_count, so 120 gives "120 new
        // add-ons".
        Notification retention = receive(service, "retention_interval", "3600", "addons_count", "120",
                "message_format", "[COUNT] new add-ons", "message_format_version", "1");
        assertEquals("120 new add-ons", text(retention));

        // A message with only a text still shows that text as the notification's body.
        assertEquals("Hello builders", text(receive(service, "message", "Hello builders")));
    }

    @Test
    public void newTokenIsSentWithTheUser() {
        // The user is set before the token arrives, so the test server records the token under u1.
        AddonsApiClient.getInstance().setUserId("u1");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-42");
        assertTrue(server.registrations("u1").contains("token-42"));
    }
}
