/*
 * Ringing state for an item that is not the selected one. Stopping the ring returns to the
 * connected non-current state. Selecting this item makes it the ringing current state with the
 * info window hidden, while other selections and repeated rings keep the state.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.location.Location;

import com.tallelor.trackr.TrackrItem;

class RingingNotCurrentState extends ConnectedNotCurrentState {
    RingingNotCurrentState(final ItemMarkerViewAdapter.MarkerUpdater markerUpdater, final ItemMarkerViewOptions marker, final TrackrItem item, final Location currentLocation) {
        super(markerUpdater, marker, item, currentLocation);
    }

    @Override
    public MarkerState onStopRinging() {
        return new ConnectedNotCurrentState(getMarkerUpdater(), getMarker(), item, getCurrentLocation());
    }

    /**
     * The parameter shadows the field; this.item is the marker's own item.
     */
    public MarkerState onItemSelected(final TrackrItem item) {
        if (this.item.equals(item)) {
            return new RingingCurrentState(getMarkerUpdater(), marker, this.item, getCurrentLocation(), false);
        } else {
            return this;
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
