// Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services Location
// (play-services-location), which can't be had here. Only the members the code calls. Tasks are those of the
// real play-services-tasks library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands on to the platform LocationManager: the GPS and network providers, whose fixes the real client fuses.
 * Like the real one it needs the location permissions (the LocationManager throws SecurityException without).
 */
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of the enabled providers, or null when none has one.
     */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }

    /**
     * Each location of either provider reaches the callback on the looper's thread.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        List<LocationListener> callbackListeners = new ArrayList<>();
        for (String provider : PROVIDERS) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            locationManager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener, looper);
            callbackListeners.add(listener);
        }
        synchronized (listeners) {
            listeners.put(callback, callbackListeners);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> callbackListeners;
        synchronized (listeners) {
            callbackListeners = listeners.remove(callback);
        }
        if (callbackListeners != null) {
            for (LocationListener listener : callbackListeners) {
                locationManager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }
}
