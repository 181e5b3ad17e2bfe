// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
