/*
 * Checks geofence transition reports. After a session stores the two GEOFENCES, the service that
 * the session started is run by hand and given three GPS fixes, each after the clock moves a poll
 * period ahead. The test expects one report per transition on the notify path, in order, and the
 * repeat entry within the same day is flagged as not eligible for push.
 */
package com.pelteno.insider.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelteno.insider.location.LocationTestBase;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InsiderPollServiceTest extends LocationTestBase {

    @Test
    public void fixesReportEnterAndExitAndRepeatEnterWithinADayIsNotEligibleForPush() throws Exception {
        grantFineLocation();
        startSession();
        settle();
        assertEquals(2, stored().size());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(InsiderPollService.class.getName(), started.getComponent().getClassName());
        // The service is rebuilt from the very intent the session started it with; startCommand(0,
        // 1) passes flags 0 and start id 1.
        Robolectric.buildService(InsiderPollService.class, started).create().startCommand(0, 1);

        // Fixes a poll period (30 s) apart: inside "home" (100 m around 41.0, 29.0), 1.1 km away,
        // inside again.
        for (double latitude : new double[]{41.0003, 41.01, 41.0002}) {
            settle();
            // idleFor moves the main looper's clock 30 s ahead, so the next poll is due when the
            // fix arrives. The inside points are about 33 m and 22 m from the centre of "home".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            shadowOf(locationManager()).simulateLocation(fix(latitude, 29.0));
        }
        // A final settle lets the third report reach the server before the bodies are read.
        settle();

        List<JSONObject> reports = bodies(app().getString(com.pelteno.insider.R.string.insider_custom_geofences_notify));
        assertEquals(3, reports.size());
        String[] statuses = {"enter", "exit", "enter"};
        boolean[] eligible = {true, true, false};
        for (int i = 0; i < 3; i++) {
            assertEquals("home", reports.get(i).getString("identifier"));
            assertEquals(statuses[i], reports.get(i).getString("status"));
            assertEquals(eligible[i], reports.get(i).getBoolean("eligible_for_push"));
        }
    }
}
