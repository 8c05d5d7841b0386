// Stand-in for Google Play services' FusedLocationProviderApi: fixes come from the device's
// LocationManager. A request first gives the newest last known fix of an enabled provider, then
// every fix of the enabled providers, on the main thread, until removed or until a fix arrives
// after the client has disconnected. Needs the location permission, as the real one does.
// Not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, unlike the real API, which returns a PendingResult of Status.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        removeLocationUpdates(client, listener);
        final android.location.LocationListener deviceListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (registered) {
                    if (registered.get(listener) != this) {
                        return;
                    }
                }
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    removeLocationUpdates(client, listener);
                }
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
        synchronized (registered) {
            registered.put(listener, deviceListener);
        }
        Location lastFix = null;
        for (String provider : locationManager.getProviders(true)) {
            // the passive provider only repeats the others' fixes
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (lastFix == null || fix.getTime() > lastFix.getTime())) {
                lastFix = fix;
            }
            // Only the interval reaches each enabled provider, with a minimum distance of 0.
            // Priority and fastest interval are dropped, whereas the real fused provider picks its
            // sources by priority.
            locationManager.requestLocationUpdates(provider, request.interval, 0, deviceListener, Looper.getMainLooper());
        }
        if (lastFix != null) {
            final Location fix = lastFix;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deviceListener.onLocationChanged(fix);
                }
            });
        }
    }

    // May be called from any thread.
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener deviceListener;
        synchronized (registered) {
            deviceListener = registered.remove(listener);
        }
        if (deviceListener != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(deviceListener);
        }
    }
}
