/*
 * Ringing state for the item whose marker is current. isItemRinging reports true and a repeated
 * ring keeps the state. Stopping returns to the connected current state with the info window
 * shown, and selecting another item moves to the ringing non-current state.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.location.Location;

import com.tallelor.trackr.TrackrItem;

class RingingCurrentState extends ConnectedCurrentState {
    RingingCurrentState(final ItemMarkerViewAdapter.MarkerUpdater markerUpdater, final ItemMarkerViewOptions marker, final TrackrItem item, final Location currentLocation, final boolean infoWindowVisible) {
        super(markerUpdater, marker, item, currentLocation, infoWindowVisible);
    }

    @Override
    public MarkerState onStopRinging() {
        return new ConnectedCurrentState(getMarkerUpdater(), getMarker(), item, getCurrentLocation(), true);
    }

    /**
     * Compares against the field this.item, not the parameter of the same name.
     */
    public MarkerState onItemSelected(final TrackrItem item) {
        if (this.item.equals(item)) {
            return this;
        } else {
            return new RingingNotCurrentState(getMarkerUpdater(), marker, this.item, getCurrentLocation());
        }
    }

    @Override
    boolean isItemRinging() {
        return true;
    }

    @Override
    public MarkerState onStartRinging() {
        return this;
    }
}
