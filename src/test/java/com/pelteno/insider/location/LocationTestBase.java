/*
 * Shared fixture for location tests: one MockWebServer per test class records each request's path
 * and body. It answers the geofence path with geofenceAnswer and every other path with "{}".
 * Config is pointed at that server before the class runs and restored afterwards. Before each test
 * the record is cleared, geofenceAnswer is reset to GEOFENCES, and a last known GPS fix at
 * 41.0005, 29.0 is installed, about 56 m north of "home", so inside its 100 m radius. Helpers let
 * tests grant the permission, start an activity session, read stored fences, filter recorded
 * bodies by path, and drain work with settle or await.
 */
package com.pelteno.insider.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.pelteno.insider.Config;
import com.pelteno.insider.models.LocationModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device (fine location, last known fix, geocoder) and a local server answering the SDK's
 * geofence requests; location and geofence polling are on before MainApplication starts Insider.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LocationTestBase.DeviceGeocoder.class)
public abstract class LocationTestBase {
    protected static final String GEOFENCES = "{\"geofences\":["
            + "{\"identifier\":\"home\",\"latitude\":41.0,\"longitude\":29.0,\"radius\":100},"
            + "{\"identifier\":\"office\",\"latitude\":39.9,\"longitude\":32.8,\"radius\":250}]}";
    /**
     * Volatile because tests write it on their own thread while the dispatcher reads it on the
     * server's thread.
     */
    protected static volatile String geofenceAnswer;
    /**
     * Each entry is {path, body}. A copy-on-write list lets the server thread append while
     * bodies() iterates on the test thread.
     */
    private static final List<String[]> received = new CopyOnWriteArrayList<>();
    private static MockWebServer server;

    /** The device's geocoder: every point lies in Istanbul, Turkey. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAdminArea("Istanbul");
            address.setCountryName("Turkey");
            return Collections.singletonList(address);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request is recorded before the answer is built, so bodies() can see it once
                // the SDK has the response.
                received.add(new String[]{request.getPath(), request.getBody().readUtf8()});
                return new MockResponse().setBody(request.getPath().equals(app().getString(com.pelteno.insider.R.string.insider_custom_geofences)) ? geofenceAnswer : "{}");
            }
        });
        server.start();
        String url = server.url("/").toString();
        // Drops the trailing slash that server.url("/") adds, so the endpoint ends without a
        // slash.
        Config.customEndpoint = url.substring(0, url.length() - 1);
        Config.locationEnabled = true;
        // Set to 30, the step by which InsiderPollServiceTest advances the clock between fixes.
        Config.pollingGeofence = 30;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Config is static, so without these resets the values would carry into later test classes
        // in the same JVM.
        Config.customEndpoint = "";
        Config.locationEnabled = false;
        Config.pollingGeofence = 0;
        server.shutdown();
    }

    @Before
    public void device() {
        // received is static and shared across tests, so it is emptied before each one.
        received.clear();
        geofenceAnswer = GEOFENCES;
        Location lastFix = fix(41.0005, 29.0);
        // The fix is registered under its own provider, GPS.
        shadowOf(locationManager()).setLastKnownLocation(lastFix.getProvider(), lastFix);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void grantFineLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    protected static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    protected static ActivityController<Activity> startSession() {
        // setup() takes the activity through create, start and resume, which starts a session as
        // an app launch would.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    protected static ArrayList<LocationModel> stored() {
        LocationDatabaseHelper helper = new LocationDatabaseHelper(app());
        try {
            return helper.getAllLocations();
        } finally {
            helper.close();
        }
    }

    /** Bodies the server received on the given path, in order. */
    protected static List<JSONObject> bodies(String path) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (String[] request : received) {
            // Bodies come back in arrival order; a recorded body that is not JSON makes this throw
            // JSONException.
            if (request[0].equals(path)) {
                bodies.add(new JSONObject(request[1]));
            }
        }
        return bodies;
    }

    /** Runs the main looper and the AsyncTasks it starts until both have nothing left to do. */
    protected static void settle() throws Exception {
        // Each round idles the main looper, then queues an empty task behind SERIAL_EXECUTOR and
        // waits up to 10 s for it. The serial executor runs tasks in order, so every AsyncTask
        // queued earlier has finished by then. Repeating five times follows chains in which an
        // AsyncTask result posts more work that starts another task.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get(10, TimeUnit.SECONDS);
        }
        // The last idle delivers to the main thread the results of the final round's tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for work on threads other than AsyncTask's. */
    protected static void await(Callable<Boolean> done) throws Exception {
        // Checks the condition every 20 ms, idling the looper in between, and fails with "timed
        // out" after about 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
