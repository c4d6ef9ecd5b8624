/*
 * Checks, against LocationTestBase's server and fake device, when the location provider asks for
 * geofences, what it stores, and that the session stop payload carries the geocoded place. The
 * first test compares a session without and with the fine-location permission. The second drives
 * one provider directly through reconnect and toggles its initialized flag to control whether a
 * new geofence request goes out.
 */
package com.pelteno.insider.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelteno.insider.InsiderModel;
import com.pelteno.insider.R;
import com.pelteno.insider.Utils;
import com.pelteno.insider.models.LocationModel;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class InsiderLocationProviderTest extends LocationTestBase {

    @Test
    public void sessionGeocodesLastLocationAndStoresServerGeofencesOnlyWithFineLocation() throws Exception {
        ActivityController<Activity> withoutPermission = startSession();
        // Without the permission, even a fully settled session sends no geofence request.
        settle();
        withoutPermission.pause().stop();
        assertTrue(bodies(app().getString(R.string.insider_custom_geofences)).isEmpty());

        grantFineLocation();
        ActivityController<Activity> session = startSession();
        settle();
        List<JSONObject> asked = bodies(app().getString(R.string.insider_custom_geofences));
        assertEquals(1, asked.size());
        // These are the coordinates of the last fix installed by device(), sent as strings.
        assertEquals("41.0005", asked.get(0).getJSONObject("user_location").getString("latitude"));
        assertEquals("29.0", asked.get(0).getJSONObject("user_location").getString("longitude"));

        List<LocationModel> geofences = stored();
        assertEquals(2, geofences.size());
        // The stored order is not asserted, so "home" is picked out by its identifier.
        LocationModel home = geofences.get(0).getIdentifier().equals("home") ? geofences.get(0) : geofences.get(1);
        assertEquals(41.0, home.getLatitude(), 1e-9);
        assertEquals(29.0, home.getLongitude(), 1e-9);
        assertEquals(100, home.getRadius(), 1e-9);
        // A freshly stored fence reports 0 from isEntered.
        assertEquals(0, home.isEntered());

        // The session's own payload carries the geocoded location.
        session.pause().stop();
        // Polls until a stop body's user_location has the "Istanbul" city, the admin area that
        // DeviceGeocoder gives for every point.
        await(() -> {
            for (JSONObject body : bodies(app().getString(R.string.insider_session_custom_stop))) {
                if ("Istanbul".equals(body.getJSONObject("user_location").optString("city"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void malformedGeofenceAnswerStoresNothingAndIsRetriedOnlyAfterReset() throws Exception {
        grantFineLocation();
        String path = app().getString(R.string.insider_custom_geofences);
        InsiderLocationProvider provider = new InsiderLocationProvider(new InsiderModel(new Utils(app())));
        provider.startGeofencing();
        reconnect(provider);
        // The first connection fetches GEOFENCES and stores both entries.
        assertEquals(2, stored().size());

        provider.setGeofenceInitialized(false);
        geofenceAnswer = "<html>busy</html>";
        // After the reset, a non-JSON answer still counts as a second request, but the stored list
        // keeps the previous two fences.
        reconnect(provider);
        assertEquals(2, bodies(path).size());
        assertEquals(2, stored().size());

        geofenceAnswer = "{\"geofences\":[{\"identifier\":\"mall\",\"latitude\":41.1,\"longitude\":29.1,\"radius\":50}]}";
        // Because the flag was not reset again, this connection sends no request, so the valid
        // answer is never fetched.
        reconnect(provider);
        assertEquals(2, bodies(path).size());

        provider.setGeofenceInitialized(false);
        // A second reset brings a third request, and its one-fence answer replaces the two stored
        // before.
        reconnect(provider);
        assertEquals(3, bodies(path).size());
        List<LocationModel> replaced = stored();
        assertEquals(1, replaced.size());
        assertEquals("mall", replaced.get(0).getIdentifier());
    }

    /**
     * Stopping and then starting the connection runs the provider's start path again; settle lets
     * the resulting request and storage finish.
     */
    private static void reconnect(InsiderLocationProvider provider) throws Exception {
        provider.stopConnection();
        provider.startConnection();
        settle();
    }
}
