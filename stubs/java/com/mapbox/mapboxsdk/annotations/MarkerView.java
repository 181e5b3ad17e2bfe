// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.annotations;

/** A marker drawn by an Android view that a MapboxMap.MarkerViewAdapter makes. */
public class MarkerView extends Marker {

    public MarkerView(BaseMarkerViewOptions<?, ?> baseMarkerViewOptions) {
        super(baseMarkerViewOptions);
    }
}
