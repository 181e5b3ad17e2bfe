// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
// Marker views are made and added to the map's view group as soon as their marker is added
// (the SDK does it on the next rendered frame).
package com.mapbox.mapboxsdk.annotations;

import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MarkerViewManager {

    private final ViewGroup markerViewContainer;
    private final List<MapboxMap.MarkerViewAdapter<?>> markerViewAdapters = new ArrayList<>();
    private final Map<MarkerView, View> markerViewMap = new IdentityHashMap<>();

    public MarkerViewManager(ViewGroup container) {
        this.markerViewContainer = container;
    }

    public void addMarkerViewAdapter(MapboxMap.MarkerViewAdapter<?> markerViewAdapter) {
        if (!markerViewAdapters.contains(markerViewAdapter)) {
            markerViewAdapters.add(markerViewAdapter);
        }
    }

    public List<MapboxMap.MarkerViewAdapter<?>> getMarkerViewAdapters() {
        return markerViewAdapters;
    }

    public View getView(MarkerView marker) {
        return markerViewMap.get(marker);
    }

    /**
     * Asks the adapter for exactly the marker's class for a view, adds it and tells the listener.
     * A marker without an adapter or view gets none.
     */
    @SuppressWarnings("unchecked")
    public void addMarkerView(MarkerView marker, OnMarkerViewAddedListener listener) {
        for (MapboxMap.MarkerViewAdapter<?> adapter : markerViewAdapters) {
            if (adapter.getMarkerClass().equals(marker.getClass())) {
                View view = ((MapboxMap.MarkerViewAdapter<MarkerView>) adapter).getView(marker, null, markerViewContainer);
                if (view != null) {
                    removeMarkerView(marker);
                    markerViewMap.put(marker, view);
                    markerViewContainer.addView(view);
                    if (listener != null) {
                        listener.onViewAdded(marker);
                    }
                }
                return;
            }
        }
    }

    public void removeMarkerView(MarkerView marker) {
        View view = markerViewMap.remove(marker);
        if (view != null) {
            markerViewContainer.removeView(view);
        }
    }

    public interface OnMarkerViewAddedListener {
        void onViewAdded(MarkerView markerView);
    }
}
