/*
 * Watches the device position and turns each location fix into geofence enter and exit events.
 * Once the Play services client connects and fine-location permission is held, location updates
 * reach the listener. The listener checks the fix against every stored geofence and flips its
 * entered flag through the database helper. Each transition is sent to the server in the
 * background. A preferences file named geofences holds the last time each identifier and status
 * pair was marked eligible for push, so that flag is set at most once per 24 hours per pair.
 */
package com.pelteno.insider.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelteno.insider.Config;
import com.pelteno.insider.Insider;
import com.pelteno.insider.StaticUtils;
import com.pelteno.insider.config.RequestType;
import com.pelteno.insider.location.LocationDatabaseHelper;
import com.pelteno.insider.models.LocationModel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class InsiderPollService extends Service implements GoogleApiClient.ConnectionCallbacks {

    private Context applicationContext;
    /**
     * Built and connected in onCreate. Its onConnected callback is what starts location updates,
     * and onDestroy removes them and disconnects.
     */
    private GoogleApiClient googleApiClient;
    private LocationDatabaseHelper locationDatabaseHelper;
    private SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, so polling resumes;
     * the start intent carries nothing this code reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            applicationContext = getApplicationContext();

            googleApiClient = new GoogleApiClient.Builder(applicationContext)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();

            locationDatabaseHelper = new LocationDatabaseHelper(applicationContext);

        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Updates are removed only from a connected client, so disconnect is reached while it
            // is still connecting too. If onCreate failed, the null client's exception is caught
            // and logged below.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }

            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    /**
     * Runs once per location fix. One timestamp is taken for the whole pass, so every log and the
     * pruning step use the same time.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
                ArrayList<LocationModel> locations = locationDatabaseHelper.getAllLocations();

                for (LocationModel locationModel : locations) {
                    float dist;

                    Location geofencedLocation = new Location("");
                    geofencedLocation.setLatitude(locationModel.getLatitude());
                    geofencedLocation.setLongitude(locationModel.getLongitude());

                    // distanceTo gives meters, compared with the stored radius. Only flag values 1
                    // and 0 cause a change: with radius 100, a fix 150 m away and flag 1 marks an
                    // exit, and a fix 50 m away with flag 0 marks an enter. Staying inside or
                    // staying outside logs nothing.
                    dist = location.distanceTo(geofencedLocation);
                    if (dist > locationModel.getRadius()) {
                        if (locationModel.isEntered() == 1) {
                            // The flag is changed before logging, so the next fix sees the new
                            // state and does not repeat the event.
                            locationDatabaseHelper.doExit(locationModel.getIdentifier());
                            logGeofence(locationModel.getIdentifier(), "exit", timeStamp);
                        }
                    } else if (locationModel.isEntered() == 0) {
                        locationDatabaseHelper.doEnter(locationModel.getIdentifier());
                        logGeofence(locationModel.getIdentifier(), "enter", timeStamp);
                    }
                }

                removeOldGeofences(timeStamp);

            } catch (Exception e) {
                Insider.Instance.putErrorLog(e);
            }
        }
    };

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), locationListener);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Config.pollingGeofence is in seconds: 30 gives an interval and fastest interval of 30000 ms
     * at balanced power accuracy. Zero or less leaves the request at its library defaults.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        try {
            if (Config.pollingGeofence > 0) {
                mLocationRequest.setInterval(Config.pollingGeofence * 1000);
                mLocationRequest.setFastestInterval(Config.pollingGeofence * 1000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }

        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }

        return mLocationRequest;
    }

    private SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null)
            sharedPreferences = getApplicationContext().getSharedPreferences("geofences", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * Deletes keys whose stored time is more than 86,400,000 ms before timeStamp. Such a key
     * behaves like a missing one in logGeofence, because a missing key reads as 0. Pruning
     * therefore only keeps the file small and never changes which events are eligible.
     */
    private void removeOldGeofences(Timestamp timeStamp) {
        try {
            Map<String, ?> geofencePrefs = getSharedPreferences().getAll();
            for (String currentGeofence : geofencePrefs.keySet()) {
                if (timeStamp.getTime() - getSharedPreferences().getLong(currentGeofence, 0) > 24 * 60 * 60 * 1000)
                    getSharedPreferences().edit().remove(currentGeofence).apply();
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    private void logGeofence(String identifier, String status, Timestamp timeStamp) {
        JSONObject geofenceObject = new JSONObject();
        boolean eligibility = false;

        try {
            // Enter and exit are tracked under separate keys, and a first event reads 0, so it is
            // eligible. Every call still sends a request; the window only sets eligible_for_push.
            // If the last eligible enter was at 10:00 and another enter comes at 20:00, 36,000,000
            // ms is under the limit. That event goes out as false, and the stored time stays
            // 10:00.
            String dateKey = identifier + "-" + status;
            if (timeStamp.getTime() - getSharedPreferences().getLong(dateKey, 0) > 24 * 60 * 60 * 1000) {
                eligibility = true;
                getSharedPreferences().edit().putLong(dateKey, timeStamp.getTime()).apply();
            }

            geofenceObject.put("partner_name", Config.partnerName);
            geofenceObject.put("udid", StaticUtils.getAndroidId(this));
            geofenceObject.put("identifier", identifier);
            geofenceObject.put("status", status);
            geofenceObject.put("eligible_for_push", eligibility);

            // The URL lookup and the request both run off the main thread. With no onPostExecute,
            // the response string is dropped.
            new AsyncTask<JSONObject, Void, String>() {
                @Override
                protected String doInBackground(JSONObject... params) {
                    String insiderUrl = StaticUtils.getSessionUrl(applicationContext, "insider_custom_endpoint", "insider_custom_geofences_notify", "insider_get_geofences_notify");

                    return StaticUtils.startRequest(insiderUrl,
                            params[0],
                            applicationContext,
                            false,
                            RequestType.GEOFENCE_NOTIFY);
                }

            }.execute(geofenceObject);
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
