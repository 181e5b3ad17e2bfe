/*
 * Shared behaviour for the connected marker states: the item reports as connected and the info
 * window stays hidden. The title is shown bold and centred, or hidden when there is none. Phone
 * location fixes are fed into the item's location update under a validity rule. The primary
 * subtitle says either that the item is connected or when it was last seen.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.utility.LocationUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

abstract class ConnectedState extends MarkerState {

    ConnectedState(ItemMarkerViewAdapter.MarkerUpdater markerUpdater, ItemMarkerViewOptions marker, TrackrItem item,
                   Location currentLocation) {
        super(markerUpdater, marker, item, currentLocation);
    }

    @Override
    protected boolean isInfoWindowVisible() {
        return false;
    }

    @Override
    boolean isItemConnected() {
        return true;
    }

    /**
     * The phone's fix is forwarded as the item's location when it is valid, or when the stored
     * location is not valid. A valid fix always passes, an invalid fix over a valid stored
     * location is dropped, and an invalid fix over an invalid stored location is still forwarded.
     * Final, so subclasses keep this rule.
     */
    @Override
    public final void onAndroidLocationUpdate(Context context, Location androidLocation, MapboxMap map, MapView mapView) {
        boolean isNewLocationValid = LocationUtils.isProvidedLocationObjectValid( androidLocation );
        boolean storedLocationValid = LocationUtils.isProvidedLocationObjectValid( getCurrentLocation() );
        if( isNewLocationValid || !storedLocationValid ){
            onItemLocationUpdate( context, androidLocation, map, mapView );
        }
    }

    @Override
    protected String getInfoWindowSecondarySubtitle(Activity context) {
        return null;
    }

    @Override
    public void formatTitleText(TextView titleTextView, String title) {
        if (title != null) {
            titleTextView.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams layoutParams = titleTextView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleTextView.setLayoutParams(layoutParams);
            titleTextView.setTypeface(null, Typeface.BOLD);
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final String getInfoWindowPrimarySubtitle(Activity context) {
        // Starts as the loading label, which is returned unchanged when neither the current
        // location nor a cached last-known location with a time above 3000 is usable.
        String label = context.getString( R.string.loading_location );
        if( isCurrentLocationValid() ) {
            return context.getString(R.string.connected);
        }

        Location lastKnownLocation = item.getCachedLastKnownLocation();
        if( LocationUtils.isProvidedLocationObjectValid( lastKnownLocation ) ) {
            long lastSeenTime = lastKnownLocation.getTime();
            if( lastSeenTime > 3000L ) {
                SimpleDateFormat formatter = new SimpleDateFormat( context.getString( R.string.map_pin_last_seen_date_format ) );
                label = MessageFormat.format( context.getString( R.string.map_pin_last_updated ), formatter.format( new Date( lastSeenTime ) ) );
            }
        }
        return label;
    }

}
