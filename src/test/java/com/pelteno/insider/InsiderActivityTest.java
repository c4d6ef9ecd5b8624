/*
 * Follows a push notification tap through InsiderActivity. tapIntent makes HuaweiMessageHandler
 * post a notification and returns that notification's content intent, and each test opens
 * InsiderActivity with it. When React is not yet running, the tap's data is parked in
 * InsiderManager.WAITING_NOTIFICATION until checkLaunchNotification emits it as a single event.
 * When React is running, the event goes to JS at once and the activity set in
 * Config.landingActivity opens.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tr.com.bralenor.InsiderManager;
import tr.com.bralenor.MainActivity;
import tr.com.bralenor.MainApplication;
import tr.com.bralenor.huaweipush.HuaweiMessageHandler;
import tr.com.bralenor.huaweipush.HuaweiMessageHandlerTest;

@RunWith(RobolectricTestRunner.class)
public class InsiderActivityTest {

    /**
     * Runs both before and after each test. WAITING_NOTIFICATION and landingActivity are static,
     * so without this a parked tap or a landing screen would carry into the next test.
     */
    @Before
    @After
    public void reset() {
        InsiderManager.WAITING_NOTIFICATION = null;
        Config.landingActivity = null;
    }

    /** The content intent of the notification an HMS message posts. */
    static Intent tapIntent(String... keysAndValues) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first leaves only this message's notification in the list, which the size check
        // of one relies on.
        notificationManager.cancelAll();
        Robolectric.buildService(HuaweiMessageHandler.class).create().get()
                .onMessageReceived(HuaweiMessageHandlerTest.message(keysAndValues));
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        // Reads the intent wrapped in the PendingIntent, which is what tapping the notification
        // would deliver.
        return shadowOf(notifications.get(0).contentIntent).getSavedIntent();
    }

    private static List<ReactContext.EmittedEvent> events() {
        return MainApplication.getInstance().getReactNativeHost().getReactContext().getEmittedEvents();
    }

    @Test
    public void tapBeforeReactStartsWaitsAndCheckLaunchNotificationDeliversItOnce() {
        Intent tap = tapIntent("source", "Insider", "title", "Sale", "message", "Half price", "pageName", "campaign");
        Activity insiderActivity = Robolectric.buildActivity(InsiderActivity.class, tap).setup().get();
        // InsiderActivity finishes itself straight away after passing the tap on.
        assertTrue(insiderActivity.isFinishing());
        // No React context exists yet, so the tap's data is parked instead of emitted.
        assertEquals("campaign", InsiderManager.WAITING_NOTIFICATION.get("pageName"));
        Intent launch = shadowOf(insiderActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // MainActivity starts React: its host creates the bridge modules, InsiderManager among them.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Starting React does not emit the parked tap by itself; it waits until
        // checkLaunchNotification is called.
        assertTrue(events().isEmpty());
        InsiderManager.getInstance().checkLaunchNotification();
        // The second call finds nothing left to send, so delivery must clear WAITING_NOTIFICATION,
        // which the final check confirms.
        InsiderManager.getInstance().checkLaunchNotification();
        List<ReactContext.EmittedEvent> events = events();
        assertEquals(1, events.size());
        assertEquals("insider.PushNotificationClicked", events.get(0).getName());
        assertEquals("campaign", ((WritableMap) events.get(0).getParams()).getString("pageName"));
        assertNull(InsiderManager.WAITING_NOTIFICATION);
    }

    @Test
    public void tapWhileReactRunsReachesJsAndOpensLandingActivity() {
        // The result is discarded. The call is here so that a React context exists before the tap.
        events();
        Config.landingActivity = InsiderInappActivity.class;
        Activity insiderActivity = Robolectric.buildActivity(InsiderActivity.class,
                tapIntent("source", "Insider", "title", "Sale", "message", "Half price", "pageName", "campaign")).setup().get();
        // The event reached JS directly, without being parked first.
        assertEquals(1, events().size());
        // With landingActivity set, the tap opens that class.
        assertEquals(InsiderInappActivity.class.getName(), shadowOf(insiderActivity).getNextStartedActivity().getComponent().getClassName());

        // A push without pageName sends no event.
        Robolectric.buildActivity(InsiderActivity.class, tapIntent("source", "Insider", "title", "Sale", "message", "Plain")).setup();
        assertEquals(1, events().size());
        // Nor is the push parked for later delivery.
        assertNull(InsiderManager.WAITING_NOTIFICATION);
    }
}
