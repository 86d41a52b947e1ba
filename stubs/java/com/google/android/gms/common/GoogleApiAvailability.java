// Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services (play-services-base),
// which can't be had here. Only the members the code calls. ConnectionResult is the real class of
// play-services-basement.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used. The services the app uses are the stand-ins next to this
 * class, so they always are.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
