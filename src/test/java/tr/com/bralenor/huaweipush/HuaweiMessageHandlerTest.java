/*
 * Tests the HMS push service HuaweiMessageHandler as built and created by Robolectric. One test
 * checks that a new token is stored under "device_token" in the "deviceToken" preferences. It also
 * checks that an empty token makes the handler fetch a token in the background and store that one
 * instead. Other tests check that an Insider message with a title and text posts a notification on
 * the channel named in its JSON "channel" field, and that tapping it opens InsiderActivity. A
 * message carrying pn_ID, or one from another source, must post nothing.
 */
package tr.com.bralenor.huaweipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.push.RemoteMessage;
import com.pelteno.insider.InsiderActivity;
import com.pelteno.insider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HuaweiMessageHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test gets its own created service.
     */
    private final HuaweiMessageHandler handler = Robolectric.buildService(HuaweiMessageHandler.class).create().get();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** An HMS message over a Bundle of key, value pairs. */
    public static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private String deviceToken() {
        // Returns null until the handler has stored a token.
        return app.getSharedPreferences("deviceToken", Context.MODE_PRIVATE).getString("device_token", null);
    }

    @Test
    public void newTokenReachesInsiderAndAnEmptyOneFetchesTheTokenThatReachesInsider() throws Exception {
        // The second argument, the Bundle of onNewToken, is not needed here.
        handler.onNewToken("hms-token", null);
        assertEquals("hms-token", deviceToken());

        // The fetch runs in the background and hands on the fetched token, never the empty one.
        handler.onNewToken("", null);
        // Polls every 20 ms for up to 5 seconds until handler.token is non-empty and matches the
        // stored value; if the deadline passes, the asserts below fail.
        long deadline = System.currentTimeMillis() + 5000;
        while ((handler.token.isEmpty() || !handler.token.equals(deviceToken())) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(handler.token.isEmpty());
        assertEquals(handler.token, deviceToken());
    }

    @Test
    public void insiderMessagePostsNotificationWhoseTapOpensInsiderActivity() {
        handler.onMessageReceived(message("source", "Insider", "title", "Sale", "message", "Half price",
                "pageName", "campaign", "camp_id", "42", "channel", "{\"channel_name\":\"offers\",\"importance\":3}"));

        // Exactly one notification must be posted for the one Insider message.
        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.insider_notification_icon, notification.getSmallIcon().getResId());
        // The channel id comes from channel_name in the JSON, and the channel must also exist on
        // the manager, not just be named.
        assertEquals("offers", notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("offers"));

        // Robolectric's shadow exposes the Intent wrapped by the PendingIntent, so its target and
        // extras are checked without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InsiderActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("campaign", tap.getStringExtra("pageName"));
        assertEquals("42", tap.getStringExtra("camp_id"));
    }

    @Test
    public void euroMessageAndForeignMessagePostNothing() {
        // Same Insider source, but pn_ID is present, and this message must not be shown.
        handler.onMessageReceived(message("source", "Insider", "title", "Euro", "message", "text", "pn_ID", "7"));
        // A source other than Insider is ignored.
        handler.onMessageReceived(message("source", "Other", "title", "Other", "message", "text"));
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
