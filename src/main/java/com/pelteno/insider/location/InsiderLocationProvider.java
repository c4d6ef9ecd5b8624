/*
 * Reads the device's last known position once a Google Play services connection comes up,
 * reverse-geocodes it off the main thread and stores it in InsiderModel. It then uses the stored
 * coordinates to fetch a geofence list from the server and saves that list through
 * LocationDatabaseHelper. Callers construct it with the model, may call startGeofencing to allow
 * the geofence step, and then call startConnection; onConnected drives the rest. Two flags and the
 * stored location gate initializeGeofencing, and a new position is only looked up when Config
 * enables location and the model holds none.
 */
package com.pelteno.insider.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.pelteno.insider.Config;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderModel;
import com.pelteno.insider.StaticUtils;
import com.pelteno.insider.config.RequestType;
import com.pelteno.insider.services.InsiderPollService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsiderLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<com.google.android.gms.common.api.Status> {

    /**
     * Taken from the model and used for the permission check, the geocoder, starting and stopping
     * the poll service, and the geofence request.
     */
    private Context mApplicationContext;

    /**
     * Stays null if the builder throws in the constructor, which is why startConnection and
     * stopConnection check for null.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Set only by startGeofencing; while false, initializeGeofencing stops the poll service
     * instead of requesting geofences.
     */
    private boolean isGeofencingEnabled = false;
    /**
     * Becomes true as soon as a geofence response arrives, before it is parsed, so later
     * connections skip the request even when parsing failed.
     */
    private boolean isGeofenceInitialized = false;
    private InsiderModel mInsiderModel;

    /**
     * Builds a client for the LocationServices API with this object as both connection and failure
     * listener; building does not connect.
     */
    public InsiderLocationProvider(InsiderModel insiderModel) {
        try {
            mApplicationContext = insiderModel.getContext();
            mInsiderModel = insiderModel;
            googleApiClient = new GoogleApiClient.Builder(mApplicationContext).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    /**
     * The connect is asynchronous; its outcome arrives through onConnected or onConnectionFailed.
     */
    public void startConnection() {
        try {
            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    public void stopConnection() {
        try {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            if (ActivityCompat.checkSelfPermission(mApplicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A position is looked up only when none is stored yet; otherwise control goes
                // straight to initializeGeofencing with the stored one.
                if (Config.locationEnabled && mInsiderModel.getLocationSize() == 0) {
                    // May be null when the fused provider has no fix; then nothing is stored and
                    // geofencing is not attempted on this connection.
                    final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                    if (lastLocation != null) {
                        // Turned into strings because putLocation takes text; the background task
                        // re-reads the raw doubles from lastLocation.
                        final String lattitude = String.valueOf(lastLocation.getLatitude());
                        final String longitude = String.valueOf(lastLocation.getLongitude());

                        new AsyncTask<Void, Void, List<Address>>() {
                            @Override
                            protected void onPostExecute(List<Address> s) {
                                super.onPostExecute(s);
                                if (s != null) {
                                    try {
                                        if (s.size() > 0 && s.get(0) != null) {
                                            // The admin area, the state or province level of the
                                            // address, is what gets stored as the city.
                                            String city = s.get(0).getAdminArea();
                                            String country = s.get(0).getCountryName();
                                            mInsiderModel.putLocation(lattitude, longitude, city, country);
                                            initializeGeofencing();
                                        }
                                    } catch (Exception e) {
                                        Insider.Instance.putErrorLog(e);
                                    }
                                }
                            }

                            @Override
                            protected List<Address> doInBackground(Void... voids) {
                                List<Address> addressesList = null;
                                try {
                                    Geocoder geocoder = new Geocoder(mApplicationContext, Locale.getDefault());
                                    try {
                                        addressesList = geocoder.getFromLocation(
                                                lastLocation.getLatitude(), lastLocation.getLongitude(),
                                                1); // Here 1 represent max location result to returned
                                    } catch (IOException ignored) {
                                    } catch (Exception e) {
                                        Insider.Instance.putErrorLog(e);
                                    }
                                } catch (Exception e) {
                                    Insider.Instance.putErrorLog(e);
                                }
                                return addressesList;
                            }
                        }.execute();


                    }
                } else {
                    // Location disabled or already stored: initializeGeofencing checks for itself
                    // whether it can run.
                    try {
                        initializeGeofencing();
                    } catch (Exception e) {
                        Insider.Instance.putErrorLog(e);
                    }
                }
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Only arms the flag; it takes effect the next time onConnected reaches initializeGeofencing,
     * so call it before startConnection.
     */
    public void startGeofencing() {
        isGeofencingEnabled = true;
    }

    @Override
    public void onResult(com.google.android.gms.common.api.Status status) {

    }

    public void setGeofenceInitialized(boolean geofenceInitialized) {
        isGeofenceInitialized = geofenceInitialized;
    }

    /**
     * Either starts InsiderPollService and requests geofences, or stops that service when a
     * precondition fails. Once geofences have been initialized, a later call takes the else branch
     * and stops the poll service.
     */
    private void initializeGeofencing() {
        try {
            if (isGeofencingEnabled && !isGeofenceInitialized && mInsiderModel.getLocationSize() > 0) {
                mApplicationContext.startService(new Intent(mApplicationContext, InsiderPollService.class));

                // Request body is
                // {"user_location":{"latitude":..,"longitude":..},"partner_name":..}; if building
                // fails partway, whatever was built is still sent.
                JSONObject geofenceJson = new JSONObject();
                try {
                    JSONObject locationJson = new JSONObject();
                    locationJson.put("latitude", mInsiderModel.getLatitude());
                    locationJson.put("longitude", mInsiderModel.getLongitude());
                    geofenceJson.put("user_location", locationJson);
                    geofenceJson.put("partner_name", Config.partnerName);
                } catch (Exception e) {
                    Insider.Instance.putErrorLog(e);
                }

                new AsyncTask<JSONObject, Void, String>() {
                    @Override
                    protected String doInBackground(JSONObject... jsonObjects) {
                        // The URL comes from StaticUtils.getSessionUrl with these three keys; the
                        // blocking request runs off the main thread as a GEOFENCE_GET.
                        String insiderCustomUrl = StaticUtils.getSessionUrl(mApplicationContext, "insider_custom_endpoint", "insider_custom_geofences", "insider_get_geofences");
                        return StaticUtils.startRequest(insiderCustomUrl,
                                jsonObjects[0], mApplicationContext, false, RequestType.GEOFENCE_GET);
                    }

                    @Override
                    protected void onPostExecute(String geofenceListToTrack) {
                        super.onPostExecute(geofenceListToTrack);
                        try {
                            setGeofenceInitialized(true);

                            // Expects an object holding a "geofences" array; invalid JSON or a
                            // missing key is logged and nothing is stored.
                            JSONObject geofenceObject = new JSONObject(geofenceListToTrack);
                            populateGeofence(geofenceObject.getJSONArray("geofences"));
                        } catch (JSONException e) {
                            Insider.Instance.putErrorLog(e);
                        }
                    }
                }.execute(geofenceJson);
            } else {
                try {
                    mApplicationContext.stopService(new Intent(mApplicationContext, InsiderPollService.class));
                } catch (Exception e) {
                    Insider.Instance.putErrorLog(e);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    /**
     * Hands the whole array to LocationDatabaseHelper.populateLocation; any failure is logged and
     * dropped.
     */
    private void populateGeofence(JSONArray geofenceJsonList) {
        try {
            LocationDatabaseHelper ldb = new LocationDatabaseHelper(mApplicationContext);
            ldb.populateLocation(geofenceJsonList);
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
