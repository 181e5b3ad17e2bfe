/*
 * Owns one item's marker on the map and drives its MarkerState machine. init creates a
 * DefaultState once, runs its onEntry, and then applies ringing and a location fetch if needed.
 * Each later event asks the current state for its successor, and transitionState swaps it in,
 * running the new state's onEntry only when the object changed. Location comes from the item's
 * cached last-known location, refreshed through the fragment's service client, and from phone
 * fixes passed to the state. Event methods are synchronized on this marker, and destroy clears the
 * state so events do nothing until init runs again.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.content.Context;
import android.location.Location;
import android.os.RemoteException;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.common.Log;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.utility.LocationUtils;

import java.util.concurrent.ExecutionException;

class ItemMarker {

    private final TrackrItem item;
    private MapFragment mapFragment;
    /**
     * Null before init and after destroy; every event method checks it first and does nothing
     * while it is null.
     */
    private MarkerState state;

    ItemMarker(MapFragment mapFragment, TrackrItem item) {
        this.mapFragment = mapFragment;
        this.item = item;
    }

    public TrackrItem getItem() {
        return item;
    }

    boolean isForMarker(Marker marker) {
        // Copied to a local because this method is not synchronized, so the null check and the use
        // see the same state object.
        MarkerState currentState = state;
        return currentState != null && marker.equals(currentState.getMarker().getMarker());
    }

    View getInfoWindow() {
        MarkerState currentState = state;
        if (currentState != null) {
            return currentState.getInfoWindow(mapFragment.getActivity());
        }
        return null;
    }

    /**
     * Only the first call does anything; later calls keep the existing state.
     */
    synchronized void init(MapboxMap mapboxMap, MapView mapView, ItemMarkerViewAdapter.MarkerUpdater markerUpdater) {
        if (state == null) {
            Location lastKnownLocation = item.getCachedLastKnownLocation();
            // Coordinates stay 0, 0 unless the cached location passes validation, and these
            // coordinates decide below whether a fresh lookup is needed.
            double lat = 0;
            double lng = 0;
            if( LocationUtils.isProvidedLocationObjectValid( lastKnownLocation ) ) {
                lat = lastKnownLocation.getLatitude();
                lng = lastKnownLocation.getLongitude();
            }

            LatLng position = new LatLng( lat, lng );
            ItemMarkerViewOptions options = new ItemMarkerViewOptions( item.getTrackrId() )
                    .position( position );
            state = new DefaultState(markerUpdater, options, item, lastKnownLocation);
            state.onEntry(mapFragment.getActivity(), mapboxMap, mapView);
            // Ringing is applied after onEntry and assigned directly, so the ringing state's
            // onEntry is not run here.
            if( item.isRinging() ) {
                state = state.onStartRinging();
            }
            boolean locationValid = LocationUtils.isProvidedLocationCoordinatesValid( lat, lng );
            if( !locationValid ) {
                onItemLocationUpdate( mapFragment.getActivity() );
            }
        }
    }

    synchronized void onConnected() {
        if (state != null) {
            transitionState(state.onConnected(), "onConnected");
        }
    }

    synchronized void onDisconnected() {
        // The item's ringing flag is updated even when state is null, so it holds the right value
        // once init runs.
        item.setRinging(false);
        if (state != null) {
            transitionState(state.onDisconnected(), "onDisconnected");
        }
    }

    synchronized void onStartRinging() {
        item.setRinging(true);
        if (state != null) {
            transitionState(state.onStartRinging(), "onStartRinging");
        }
    }

    synchronized void onStopRinging() {
        item.setRinging(false);
        if (state != null) {
            transitionState(state.onStopRinging(), "onStopRinging");
        }
    }

    synchronized void onItemLocationUpdate(Context context) {
        // Without a connected service client the cached location cannot be refreshed, so the whole
        // update is skipped.
        if( state == null || !mapFragment.trackrServiceClient.isConnected() ) {
            return;
        }

        try {
            item.updateCachedLastKnownLocation( mapFragment.trackrServiceClient );
        } catch ( RemoteException | ExecutionException | InterruptedException e) {
            Log.w( "MapFragment", "Failed to updated lastKnownLocation for item", e );
        }
        Location lastKnownLocation = item.getCachedLastKnownLocation();
        if( LocationUtils.isProvidedLocationObjectValid( lastKnownLocation ) ) {
            state.onItemLocationUpdate(context, lastKnownLocation, mapFragment.map, mapFragment.mapView);
            if ( Log.isLoggable( "MapFragment", android.util.Log.DEBUG ) ) {
                Log.d( "MapFragment",
                        "onItemLocationUpdate, Coordinates: "
                                + lastKnownLocation.getLatitude() + ", "
                                + lastKnownLocation.getLongitude() + " "
                                + item.getBluetoothAddress() + " ["
                                + state.getClass().getSimpleName() + "]");
            }
        } else {
            if (Log.isLoggable("MapFragment", android.util.Log.DEBUG)) {
                Log.d("MapFragment",
                        "onItemLocationUpdate failed, invalid Coordinates:"
                                +  item.getBluetoothAddress() + " ["
                                + state.getClass().getSimpleName() + "]");
            }
        }
    }

    synchronized void onAndroidLocationUpdate(Context context, Location androidLocation) {
        if( state == null ) {
            return;
        }

        if( LocationUtils.isProvidedLocationObjectValid( androidLocation ) ) {
            state.onAndroidLocationUpdate(context, androidLocation, mapFragment.map, mapFragment.mapView);
        }
    }

    synchronized void onItemSelected(TrackrItem selected) {
        if (state != null) {
            transitionState(state.onItemSelected( selected ), "onItemSelected");
        }
    }

    private void transitionState(MarkerState newState, String context) {
        MarkerState currentState = state;
        // Compared by identity. A state that returns this gets no onEntry call and so no redraw,
        // while any new state object is entered even if it is of the same class.
        if (currentState != newState) {
            this.state = newState;
            newState.onEntry(mapFragment.getActivity(), mapFragment.map, mapFragment.mapView);
        }
        if ( Log.isLoggable( "MapFragment", android.util.Log.DEBUG ) ) {
            Log.d("MapFragment",
                    context + ", " + item.getBluetoothAddress() + " ["
                            + currentState.getClass().getSimpleName() + "] -> ["
                            + state.getClass().getSimpleName() + "]");
        }
    }

    @Override
    public String toString() {
        return "ItemMarker{" +
                "item=" + (item != null ? item.getBluetoothAddress() : "null") +
                ", state=" + (state != null ? state.getClass().getSimpleName() : "null") +
                '}';
    }

    synchronized void destroy(MapboxMap mapboxMap) {
        // Clearing state afterwards makes a repeated destroy, and any later event, a no-op until
        // init runs again.
        if( state != null ) {
            state.destroy( mapboxMap );
            state = null;
        }
    }

    public MarkerState getState() {
        return state;
    }
}
