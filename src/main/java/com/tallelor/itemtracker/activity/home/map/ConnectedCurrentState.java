/*
 * Marker state for an item that is connected and currently selected. On entry it either updates
 * the marker already on the map or draws it fresh, depending on markerPlaced, and on location
 * updates it redraws when the position moved. Events that change nothing return this.
 * Disconnecting or ringing moves to the matching current-item variant, and selecting another item
 * drops to the not-current connected state.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.trackr.TrackrItem;

class ConnectedCurrentState extends ConnectedState {
    /**
     * True when this item's marker is already drawn, so onEntry updates it instead of drawing a
     * second one.
     */
    private boolean markerPlaced;

    ConnectedCurrentState(ItemMarkerViewAdapter.MarkerUpdater markerUpdater, ItemMarkerViewOptions marker,
                          TrackrItem item, Location location, boolean markerPlaced) {
        super(markerUpdater, marker, item, location);
        this.markerPlaced = markerPlaced;
    }

    @Override
    protected void onEntry(Context context, MapboxMap mapboxMap, MapView mapView) {
        if (markerPlaced) {
            updateMarker(context, mapboxMap);
        } else {
            drawMarker(context, mapboxMap);
        }
    }

    @Override
    public void onItemLocationUpdate(Context context, Location location, MapboxMap map, MapView view) {
        // Measured before the base update runs, so the comparison sees the location held when this
        // call began.
        boolean locationChanged = hasLocationChanged(location);

        super.onItemLocationUpdate(context, location, map, view);

        if (locationChanged) {
            redrawMovedMarker(context, map);
        }
    }

    @Override
    protected String getInfoWindowTitle(Activity context) {
        return item.getName();
    }

    @Override
    protected boolean isInfoWindowActionViewVisible(Activity context) {
        return false;
    }

    @Override
    boolean isItemRinging() {
        return false;
    }

    @Override
    public MarkerState onDisconnected() {
        return new DisconnectedCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }

    @Override
    public MarkerState onConnected() {
        return this;
    }

    @Override
    public MarkerState onStartRinging() {
        return new RingingCurrentState(getMarkerUpdater(), getMarker(), item, getCurrentLocation(), true);
    }

    @Override
    public MarkerState onStopRinging() {
        return this;
    }

    @Override
    public MarkerState onItemSelected(TrackrItem selected) {
        if (item.equals(selected)) {
            return this;
        }
        return new ConnectedNotCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }
}
