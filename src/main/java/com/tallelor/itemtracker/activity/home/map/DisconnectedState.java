/*
 * Shared behaviour for the disconnected marker states: the info window is visible, ringing and
 * connected both read false, and ringing events leave the state as it is. The subtitles offer a
 * directions hint and the last-seen time taken from the item's cached last-known location.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.location.Location;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.utility.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class DisconnectedState extends MarkerState {

    DisconnectedState(ItemMarkerViewAdapter.MarkerUpdater markerUpdater,
                      ItemMarkerViewOptions marker,
                      TrackrItem item,
                      Location currentLocation) {
        super(markerUpdater, marker, item, currentLocation);
    }

    @Override
    protected String getInfoWindowSecondarySubtitle(Activity context) {
        return context.getString( R.string.tap_for_directions );
    }

    @Override
    protected String getInfoWindowPrimarySubtitle(Activity context) {
        // Falls back to the loading label when the cached location is invalid or its time is 3000
        // ms since the epoch or less. Otherwise the time is formatted with the pattern from
        // resources in the default locale; for example a fix time of 5000 is formatted and 3000 is
        // not.
        String label = context.getString( R.string.loading_location );
        Location lastKnownLocation = item.getCachedLastKnownLocation();
        if( LocationUtils.isProvidedLocationObjectValid( lastKnownLocation )) {
            long lastSeenTime = lastKnownLocation.getTime();
            if( Log.isLoggable( "MapFragment", android.util.Log.DEBUG ) ) {
                Log.d( "MapFragment", "last location time: " + new Date( lastSeenTime ) + ": " + lastSeenTime );
            }
            if( lastSeenTime > 3000L ) {
                label = new SimpleDateFormat(
                        context.getString( R.string.map_pin_last_seen_date_format ),
                        Locale.getDefault() )
                        .format( new Date( lastSeenTime ) );
            }
        }
        return label;
    }

    @Override
    boolean isItemRinging() {
        return false;
    }

    @Override
    protected boolean isInfoWindowVisible() {
        return true;
    }

    @Override
    boolean isItemConnected() {
        return false;
    }

    @Override
    public MarkerState onStartRinging() {
        return this;
    }

    @Override
    public MarkerState onStopRinging() {
        return this;
    }

}
