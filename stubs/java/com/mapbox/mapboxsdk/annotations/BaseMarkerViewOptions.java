// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Builder of a marker view: U is the marker class, T the concrete options class. */
public abstract class BaseMarkerViewOptions<U extends MarkerView, T extends BaseMarkerViewOptions<U, T>> {

    protected LatLng position;

    public T position(LatLng position) {
        this.position = position;
        return getThis();
    }

    public LatLng getPosition() {
        return position;
    }

    public abstract T getThis();

    public abstract U getMarker();
}
