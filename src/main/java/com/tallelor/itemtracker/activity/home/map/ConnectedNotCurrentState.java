/*
 * Marker state for a connected item that is not the selected one: entering it draws nothing, the
 * info window shows only the item's name with no action view, and ringing is never reported. It
 * moves to the disconnected-not-selected state on disconnect, to the not-current ringing state
 * when ringing starts, and to ConnectedCurrentState when this item becomes selected.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.trackr.TrackrItem;

class ConnectedNotCurrentState extends ConnectedState {
    ConnectedNotCurrentState(ItemMarkerViewAdapter.MarkerUpdater markerUpdater, ItemMarkerViewOptions marker,
                             TrackrItem item, Location currentLocation) {
        super(markerUpdater, marker, item, currentLocation);
    }

    @Override
    protected void onEntry(Context context, MapboxMap mapboxMap, MapView mapView) {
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
        return new DisconnectedNotSelectedState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }

    @Override
    public MarkerState onConnected() {
        return this;
    }

    @Override
    public MarkerState onStartRinging() {
        return new RingingNotCurrentState(getMarkerUpdater(), getMarker(), item, getCurrentLocation());
    }

    @Override
    public MarkerState onStopRinging() {
        return this;
    }

    @Override
    public MarkerState onItemSelected(TrackrItem selected) {
        if (item.equals(selected)) {
            // Passes false for markerPlaced, so the new current state draws the marker on entry
            // rather than updating one.
            return new ConnectedCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation(), false);
        }
        return this;
    }

}
