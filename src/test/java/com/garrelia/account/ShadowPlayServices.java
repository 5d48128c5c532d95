package com.garrelia.account;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the Play Services app on the device: 0 when present, else its missing code. */
@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class ShadowPlayServices {
    public static int status;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        return status;
    }
}
