// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.geometry;

public interface ILatLng {
    double getLatitude();

    double getLongitude();
}
