// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
// Telemetry's permission helper.
package com.mapbox.services.android.telemetry.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsManager {

    /** True when either the coarse or the fine location permission is granted. */
    public static boolean areLocationPermissionsGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
