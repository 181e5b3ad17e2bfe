// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
// Location layer plugin 0.4.x: keeps the layer mode and the last location it was given.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngine;

public final class LocationLayerPlugin {

    /** 0 (none) hides the layer; 4 (compass), 8 (navigation) and 18 (tracking) show it. */
    private int locationLayerMode;
    private Location lastLocation;

    /** Draws nothing, so the map, view and engine are not kept. */
    public LocationLayerPlugin(MapView mapView, MapboxMap mapboxMap, LocationEngine locationEngine) {
    }

    public void setLocationLayerEnabled(int locationLayerMode) {
        this.locationLayerMode = locationLayerMode;
    }

    public int getLocationLayerMode() {
        return locationLayerMode;
    }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    // No location engine or compass to start or stop.
    public void onStart() {
    }

    public void onStop() {
    }
}
