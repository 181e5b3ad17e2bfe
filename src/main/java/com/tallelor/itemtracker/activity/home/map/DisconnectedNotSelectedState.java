/*
 * Marker state for a disconnected item that is not selected: entering it draws nothing, and its
 * info window shows the item's name without an action view. Connecting moves it to
 * ConnectedNotCurrentState, selecting this item moves it to DisconnectedCurrentState, and other
 * events keep it unchanged.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.trackr.TrackrItem;

class DisconnectedNotSelectedState extends DisconnectedState {


    DisconnectedNotSelectedState(ItemMarkerViewAdapter.MarkerUpdater markerUpdater, ItemMarkerViewOptions marker,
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
    public MarkerState onDisconnected() {
        return this;
    }

    @Override
    public MarkerState onConnected() {
        return new ConnectedNotCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }

    @Override
    public MarkerState onItemSelected(TrackrItem selected) {
        if (item.equals(selected)) {
            // DisconnectedCurrentState calls drawMarker on entry, so selecting the item from this
            // state triggers a draw.
            return new DisconnectedCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation());
        }
        return this;
    }

}
