// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services location),
// fed by the platform LocationManager: the last location is the newest last-known one of the enabled
// providers, and updates come from each enabled provider at the request's interval, on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Works whether or not the client is connected, unlike the library, which throws
     * IllegalStateException when the GoogleApiClient is not connected yet.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager lm = locationManager(client);
        for (String provider : lm.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            // Only the request's interval reaches the platform: priority and fastest interval are
            // ignored, minimum distance is 0, and a provider enabled after this call gets no
            // request, whereas the library applies priority and fastest interval itself.
            lm.requestLocationUpdates(provider, request.getInterval(), 0, platformListener, Looper.getMainLooper());
        }
        listeners.put(listener, platformListener);
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
        return new PendingResult<>(new Status(0));
    }
}
