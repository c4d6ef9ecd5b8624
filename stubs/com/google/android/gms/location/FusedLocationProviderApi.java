// Stand-in for Google Play services' FusedLocationProviderApi: hands its calls on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] BALANCED_PROVIDERS = {
            LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER};
    private static final String[] PRECISE_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    /** The newest last known fix among the enabled providers, or null when none has one. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Fixes of the first enabled provider that suits the request's priority reach the listener on
     * the main looper, at the request's interval. A listener asked for again replaces its old request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        android.location.LocationListener previous;
        synchronized (forwarders) {
            previous = forwarders.put(listener, forwarder);
        }
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        String provider = LocationManager.GPS_PROVIDER;
        // Only balanced priority tries the network provider first; any other priority, low-power
        // ones included, tries GPS first, whereas Play services avoids GPS for low-power requests.
        String[] candidates = request.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                ? BALANCED_PROVIDERS : PRECISE_PROVIDERS;
        for (String candidate : candidates) {
            if (locationManager.isProviderEnabled(candidate)) {
                provider = candidate;
                break;
            }
        }
        // The provider is fixed here when the request is made, unlike the Play services fused
        // provider, which blends location sources as they become available.
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        android.location.LocationListener forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.remove(listener);
        }
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
