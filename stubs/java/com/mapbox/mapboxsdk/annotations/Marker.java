// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.annotations;

import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker extends Annotation {

    private LatLng position;
    /** The open info window, a child of the MapView, or null. */
    private View infoWindow;

    Marker(BaseMarkerViewOptions<?, ?> options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Opens the view of the map's info window adapter; without an adapter or view none opens. */
    public void showInfoWindow(MapboxMap mapboxMap, MapView mapView) {
        MapboxMap.InfoWindowAdapter adapter = mapboxMap.getInfoWindowAdapter();
        View view = adapter != null ? adapter.getInfoWindow(this) : null;
        if (view != null) {
            hideInfoWindow();
            mapView.addView(view);
            infoWindow = view;
        }
    }

    public void hideInfoWindow() {
        if (infoWindow != null && infoWindow.getParent() instanceof ViewGroup) {
            ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
        }
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }
}
