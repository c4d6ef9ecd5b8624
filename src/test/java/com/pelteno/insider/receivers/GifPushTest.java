/*
 * Checks a push whose image_url points at a GIF. The push message handler downloads it from a
 * local MockWebServer, saves it in "insider_direct" under the notification id, and posts a
 * notification whose expanded view has a play button. Clicking the button should start
 * GifPlayService with that id and title. Sending the delete intent should remove both the file and
 * the notification. GIF is public so that InteractivePushTest can serve the same bytes.
 */
package com.pelteno.insider.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelteno.insider.R;
import com.pelteno.insider.services.GifPlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import tr.com.bralenor.huaweipush.HuaweiMessageHandler;
import tr.com.bralenor.huaweipush.HuaweiMessageHandlerTest;

@RunWith(RobolectricTestRunner.class)
public class GifPushTest {
    /** A valid 1x1 GIF. */
    public static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, (byte) 0x80, 0x00, 0x00,
            0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x21, (byte) 0xF9, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00,
            0x2C, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00, 0x3B};

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void gifPushPlaysThroughItsButtonAndItsDeletionRemovesFileAndNotification() throws Exception {
        // Only one response is queued, and it is served to the single download.
        server.enqueue(new MockResponse().setBody(new Buffer().write(GIF)));
        Robolectric.buildService(HuaweiMessageHandler.class).create().get().onMessageReceived(HuaweiMessageHandlerTest.message(
                "source", "Insider", "title", "Moving", "message", "Watch", "image_url", server.url("/anim.gif").toString()));

        // Read without idling the looper, so the notification must be posted within
        // onMessageReceived itself.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(R.layout.ins_lay_xcv_expanded, notification.bigContentView.getLayoutId());
        // If the tap intent lacks the extra, the id falls back to 0 and the file lookup below
        // fails.
        int notificationId = shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("notification_id", 0);
        File saved = new File(app.getDir("insider_direct", Context.MODE_PRIVATE), String.valueOf(notificationId));
        // An equal length shows that the whole body was written to the file named after the
        // notification id.
        assertEquals(GIF.length, saved.length());

        Button play = notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.playGifBt);
        assertEquals("Play", play.getText().toString());
        // The click fires the button's pending intent; idling delivers it, and
        // getNextStartedService pops the first service that was started.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GifPlayService.class.getName(), started.getComponent().getClassName());
        assertEquals(notificationId, started.getIntExtra("notification_id", 0));
        assertEquals("Moving", started.getStringExtra("title"));

        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved.exists());
        // A size of 0 shows the notification was cancelled as well as the file deleted.
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
