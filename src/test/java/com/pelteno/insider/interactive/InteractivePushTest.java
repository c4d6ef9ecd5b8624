/*
 * Checks how an interactive push payload, passed through the push message handler, becomes a
 * notification, and how its downloaded images are kept and later deleted. Each test builds a
 * payload and passes it to receive, which returns the first posted notification. The test then
 * looks for files named interactive_<camp_id>_<item index> in the private "insider_direct"
 * directory. The MockWebServer serves queued responses in request order and is shut down after
 * every test.
 */
package com.pelteno.insider.interactive;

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
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelteno.insider.R;
import com.pelteno.insider.models.InteractivePush;
import com.pelteno.insider.receivers.GifPushTest;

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
public class InteractivePushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * getDir creates the directory if it is absent, so the File checks below never fail on a
     * missing parent.
     */
    private final File direct = app.getDir("insider_direct", Context.MODE_PRIVATE);
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Precondition: the message must post at least one notification, otherwise get(0) throws
     * IndexOutOfBoundsException instead of an assertion failure.
     */
    private Notification receive(String campId, String interactivePayload) {
        Robolectric.buildService(HuaweiMessageHandler.class).create().get().onMessageReceived(HuaweiMessageHandlerTest.message(
                "source", "Insider", "title", "Pick one", "message", "Swipe", "camp_id", campId, "insider_int_push", interactivePayload));
        // Idling runs whatever the handler queued on the main thread before the notification list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    @Test
    public void discoveryPushShowsSavedImagesAndItsDeletionRemovesThem() throws Exception {
        // The first image request gets the GIF bytes and the second gets a 404, so item 0 can be
        // saved and item 1 cannot, provided the items are fetched in payload order.
        server.enqueue(new MockResponse().setBody(new Buffer().write(GifPushTest.GIF)));
        server.enqueue(new MockResponse().setResponseCode(404));
        Notification notification = receive("7", "{\"type\":2,\"items\":[{\"image_url\":\"" + server.url("/one")
                + "\"},{\"image_url\":\"" + server.url("/two") + "\"}]}");

        // Only the downloaded item leaves a file; the 404 for index 1 leaves none.
        assertTrue(new File(direct, "interactive_7_0").exists());
        assertFalse(new File(direct, "interactive_7_1").exists());
        assertEquals(R.layout.ins_lay_interactive_expanded, notification.bigContentView.getLayoutId());
        // Inflating the expanded view into a throwaway parent shows one child per saved image, so
        // the count is 1 here and not 2.
        ViewGroup images = notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.interactiveLl);
        assertEquals(1, images.getChildCount());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent keeps the payload's type 2 and both items, including the one whose image
        // failed.
        assertEquals(2, tap.getIntExtra("interactiveType", 0));
        assertEquals(2, ((InteractivePush) tap.getSerializableExtra("interactivePush")).getMapList().size());

        // Sending the delete intent and idling the looper should remove the saved image for
        // campaign 7.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(direct, "interactive_7_0").exists());
    }

    @Test
    public void pushWithNothingToShowDeletesTheCampaignsFilesAtOnce() throws Exception {
        // The file for campaign 80 shares the "interactive_8" prefix, and the test expects it to
        // survive the cleanup for campaign 8.
        assertTrue(new File(direct, "interactive_8_0").createNewFile());
        assertTrue(new File(direct, "interactive_80_0").createNewFile());
        Notification notification = receive("8", "{\"type\":1,\"items\":[]}");

        // With an empty items list, the tap intent carries no "interactivePush" extra, and the
        // campaign's files are deleted as soon as the push is received.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("interactivePush"));
        assertFalse(new File(direct, "interactive_8_0").exists());
        assertTrue(new File(direct, "interactive_80_0").exists());
    }
}
