/*
 * Provides the device position through the fused location provider, as a blocking service request,
 * when Google Play services are available. executeRequest resets a shared SyncLock and then,
 * holding its monitor, repeatedly asks for the last known location and waits. The onSuccess and
 * onFailure callbacks are registered on this object; they store a location or an error in the lock
 * and notify the waiting thread. A successful result is also kept for getLastLocation. warmUp
 * separately requests live updates until one fix arrives, and getCurrentIssues counts permission,
 * GPS and Play services problems.
 */
package com.garnotec.wireleanelib.app.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garnotec.android.sdk.app.EMCService;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.data.location.MapLocation;
import com.garnotec.android.sdk.util.PermissionUtils;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;

public class WirelaneLocationService extends EMCService implements OnSuccessListener<Location>, OnFailureListener {

    private final static int WARMUP_RETRY_COUNT = 10;
    private FusedLocationProviderClient locationClient;
    /**
     * Null until a call to executeRequest succeeds; only that method sets it.
     */
    private MapLocation lastLocation;
    private static WirelaneLocationService inst;
    /**
     * Serves both as the monitor and as the result slot shared between executeRequest and the two
     * callbacks.
     */
    private final SyncLock lock;
    /**
     * Kept so that a later warmUp can remove the previous updates before it registers new ones.
     */
    private LocationCallback warmUpCallback;

    public WirelaneLocationService() {
        super(1);

        // Without Play services the client stays null, so executeRequest throws and warmUp does
        // nothing.
        if(checkPlayServices())
            locationClient = LocationServices.getFusedLocationProviderClient(WirelaneApp.i());
        else locationClient = null;

        lock = new SyncLock();
    }

    /**
     * Starts location updates and stops them once the first non-null fix arrives. A repeated call
     * replaces the earlier updates. Callbacks run on the calling thread's Looper. Does nothing
     * without the client or either permission.
     */
    public void warmUp() {
        if(locationClient != null &&
                PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {

            // request updates until a first location arrives, then stop listening
            if(warmUpCallback != null)
                locationClient.removeLocationUpdates(warmUpCallback);
            warmUpCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if(locationResult.getLastLocation() != null)
                        locationClient.removeLocationUpdates(this);
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                }
            };
            locationClient.requestLocationUpdates(new LocationRequest(), warmUpCallback, Looper.myLooper());
        }
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static WirelaneLocationService shared() {
        if(inst == null)
            inst = new WirelaneLocationService();
        return inst;
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; every other result code yields false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(WirelaneApp.i());
        return result == ConnectionResult.SUCCESS;
    }

    @Override
    public EMCServiceResponse executeRequest(EMCServiceRequest req) throws IOException {
        if(locationClient == null)
            throw new IOException("GooglePlayServices not Available");

        // Clears any location or error left over from an earlier call, so a stale result is never
        // returned.
        lock.reset();

        try {

            synchronized (lock) {
                // WARMUP_RETRY_COUNT / 3 is 10 / 3 = 3 by integer division, so there are at most
                // three attempts, each waiting up to 2000 ms, about 6 seconds in all.
                for (int retry = WARMUP_RETRY_COUNT / 3; retry > 0; --retry) {
                    // Only a stored location ends the loop early. A stored error does not, so a
                    // failure is followed by another attempt.
                    if (lock.location != null) {
                        break;
                    }

                    if(locationClient != null &&
                            PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                            PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The callbacks take the same monitor, so they can only store their result
                        // while this thread is inside wait, which releases the monitor.
                        locationClient.getLastLocation().addOnFailureListener(this).addOnSuccessListener(this);
                    }

                    // woken up by onSuccess / onFailure
                    lock.wait(2000);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait is reported as IOException, the only checked exception
            // this method declares.
            throw new IOException(e);
        }

        // An error is thrown only if no attempt set a location.
        if(lock.location == null && lock.error != null) {
            throw lock.error;
        }

        if(lock.location == null) {
            // Reached when each attempt returned a null location, or when a permission was missing
            // so no request was made and each wait simply timed out.
            throw new IOException("LocationServices returned null");
        }

        // Cached for getLastLocation; FavoritesRequest passes it on as its sort location.
        lastLocation = lock.location;
        MapLocation[] locations = new MapLocation[] { lock.location };
        return new LocationSearchResponse(locations);
    }

    public MapLocation getLastLocation() {
        return this.lastLocation;
    }

    @Override
    protected String logName() {
        return "Location service";
    }

    /**
     * Its fields are read and written under its own monitor by the request thread and by the
     * callbacks.
     */
    private final class SyncLock {
        public MapLocation location;
        public IOException error;

        void reset() {
            location = null;
            error = null;
        }
    }

    @Override
    public void onSuccess(Location location) {
        synchronized (lock) {

            // A null Location, which getLastLocation gives when no fix is cached, leaves the slot
            // empty but still wakes the waiter so the loop retries at once.
            if (location != null) {
                lock.location = new MapLocation(location.getLatitude(), location.getLongitude());
            }

            lock.notify();
        }
    }

    @Override
    public void onFailure(Exception e) {
        synchronized (lock) {
            // Only the latest failure is kept. executeRequest throws it only if no attempt
            // produced a location.
            lock.error = new IOException("onFailure", e);
            lock.notify();
        }
    }

    public boolean isGpsEnabled()
    {
        LocationManager lm = (LocationManager)WirelaneApp.i().getSystemService(Context.LOCATION_SERVICE);

        // With no LocationManager available, GPS is reported as enabled.
        if(lm == null)
            return true;

        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Counts from 0 to 3: one for any missing location permission (two missing still count once),
     * one if the GPS provider is off, one if Play services is unavailable. For example, denied
     * permissions with GPS off gives 2. A null LocationManager adds nothing.
     */
    public int getCurrentIssues() {
        int issues = 0;

        if(!PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                !PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            ++issues;

        LocationManager lm = (LocationManager)WirelaneApp.i().getSystemService(Context.LOCATION_SERVICE);

        if(lm != null) {
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                ++issues;
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(WirelaneApp.i());

        if(result != ConnectionResult.SUCCESS)
            ++issues;

        return issues;
    }
}
