/*
 * Initial marker state, used before the item's connection status is known: it shows no info
 * window, draws nothing on entry and reports neither connected nor ringing. Selection events only
 * record whether this item is selected. That record decides whether a later connect or disconnect
 * leads to the current or the not-current variant.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.trackr.TrackrItem;

class DefaultState extends MarkerState {

    /**
     * Set by onItemSelected and read only by onConnected and onDisconnected; false until a
     * selection names this item.
     */
    private boolean isSelected = false;

    DefaultState(ItemMarkerViewAdapter.MarkerUpdater markerUpdater, ItemMarkerViewOptions marker, TrackrItem item,
                 Location currentLocation) {
        super(markerUpdater, marker, item, currentLocation);
    }

    @Override
    protected String getInfoWindowTitle(Activity context) {
        return null;
    }

    @Override
    protected String getInfoWindowSecondarySubtitle(Activity context) {
        return null;
    }

    @Override
    protected String getInfoWindowPrimarySubtitle(Activity context) {
        return null;
    }

    @Override
    protected boolean isInfoWindowVisible() {
        return false;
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
    boolean isItemConnected() {
        return false;
    }

    @Override
    protected void onEntry(Context context, MapboxMap mapboxMap, MapView mapView) {
    }

    @Override
    public MarkerState onDisconnected() {
        if (isSelected) {
            return new DisconnectedCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation());
        }
        return new DisconnectedNotSelectedState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }

    @Override
    public MarkerState onConnected() {
        if (isSelected) {
            return new ConnectedCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation(), false);
        }
        return new ConnectedNotCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }

    @Override
    public MarkerState onStartRinging() {
        // Ringing always goes to the not-current ringing state, whatever isSelected holds.
        return new RingingNotCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }

    @Override
    public MarkerState onStopRinging() {
        return this;
    }

    @Override
    public MarkerState onItemSelected(TrackrItem selected) {
        // A selection of any other item clears the flag, so selecting A and then B leaves the
        // marker for A unselected.
        isSelected = item.equals(selected);
        return this;
    }

}
