/*
 * Marker state for a disconnected item that is currently selected: on entry it draws the marker,
 * and its info window carries a last-seen title with the action view shown. Location updates
 * redraw the marker when either the position or the fix time changed. It returns to
 * ConnectedCurrentState on connect and drops to DisconnectedNotSelectedState when another item is
 * selected.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.TrackrItem;

class DisconnectedCurrentState extends DisconnectedState {
    DisconnectedCurrentState(ItemMarkerViewAdapter.MarkerUpdater markerUpdater, ItemMarkerViewOptions marker,
                             TrackrItem item, Location currentLocation) {
        super(markerUpdater, marker, item, currentLocation);
    }

    @Override
    protected void onEntry(Context context, MapboxMap mapboxMap, MapView mapView) {
        drawMarker(context, mapboxMap);
    }

    @Override
    protected String getInfoWindowTitle(Activity context) {
        return context.getString(R.string.map_pin_last_seen);
    }

    @Override
    protected boolean isInfoWindowActionViewVisible(Activity context) {
        return true;
    }

    @Override
    public synchronized void onItemLocationUpdate(Context context, Location location, MapboxMap map, MapView view) {
        boolean locationChanged = hasLocationChanged(location);
        // Time is checked as well as position, so a fresh fix at the same spot still redraws the
        // marker; both checks run before the base update.
        boolean timeChanged = hasTimeChanged(location);

        super.onItemLocationUpdate(context, location, map, view);

        if (locationChanged || timeChanged) {
            redrawMovedMarker(context, map);
        }
    }

    @Override
    public MarkerState onDisconnected() {
        return this;
    }

    @Override
    public MarkerState onConnected() {
        return new ConnectedCurrentState(getMarkerUpdater(), marker, item, getCurrentLocation(), false);
    }

    @Override
    public MarkerState onItemSelected(TrackrItem selected) {
        if (item.equals(selected)) {
            return this;
        }
        return new DisconnectedNotSelectedState(getMarkerUpdater(), marker, item, getCurrentLocation());
    }

}
