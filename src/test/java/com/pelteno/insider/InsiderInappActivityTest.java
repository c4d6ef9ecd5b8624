/*
 * Checks the in-app test push, whose inapp_test value appears as text in InsiderInappActivity.
 * Received while an activity is in the foreground, it posts no notification and opens the screen
 * over that activity. Received in the background, it becomes a notification, and its tap carries
 * the text on to the next activity that starts. assertShowsAndCloses checks the screen's text and
 * that its close button finishes it.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;

import tr.com.bralenor.huaweipush.HuaweiMessageHandler;
import tr.com.bralenor.huaweipush.HuaweiMessageHandlerTest;

@RunWith(RobolectricTestRunner.class)
public class InsiderInappActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void assertShowsAndCloses(Intent opened, String text) {
        assertEquals(InsiderInappActivity.class.getName(), opened.getComponent().getClassName());
        InsiderInappActivity inapp = Robolectric.buildActivity(InsiderInappActivity.class, opened).setup().get();
        assertEquals(text, ((TextView) inapp.findViewById(R.id.inappTestTv)).getText().toString());
        inapp.findViewById(R.id.inappCloseBt).performClick();
        assertTrue(inapp.isFinishing());
    }

    @Test
    public void testInappPushInForegroundOpensInappScreenOverCurrentActivity() {
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.buildService(HuaweiMessageHandler.class).create().get()
                .onMessageReceived(HuaweiMessageHandlerTest.message("source", "Insider", "inapp_test", "Hello tester"));
        // Idling the main looper runs the work the handler posted to it, so the screen start is
        // recorded before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        // No notification is posted: in the foreground the push shows as a screen instead.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertShowsAndCloses(shadowOf(current).getNextStartedActivity(), "Hello tester");
    }

    @Test
    public void testInappPushTappedFromBackgroundOpensOnTheNextScreen() {
        // In the background the push becomes a notification; its tap keeps the text as deep link data.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        Intent tap = InsiderActivityTest.tapIntent("source", "Insider", "title", "Test", "message", "in-app", "inapp_test", "Hello later");
        Robolectric.buildActivity(InsiderActivity.class, tap).setup();

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Advances the main looper by one second and runs the tasks that fall due, so the delayed
        // opening of the in-app screen takes place.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertShowsAndCloses(shadowOf(next).getNextStartedActivity(), "Hello later");
    }
}
