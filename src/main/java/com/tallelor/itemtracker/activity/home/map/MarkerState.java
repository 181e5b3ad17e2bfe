/*
 * Base of a state machine for one tracked item's map marker. Each concrete state supplies the
 * info-window text and the connection and ringing flags, and each event method (onConnected,
 * onStartRinging, onItemSelected and so on) returns the state to use next, possibly itself. The
 * shared part holds the marker options, the item and the last accepted location and time, which
 * subclasses pass on when they build the next state. Location updates are accepted only if newer,
 * and then move the marker. drawMarker and redrawMovedMarker clear the map's annotations, re-add
 * the marker, redraw the accuracy circle through MapboxMapper and move the camera, with marker
 * views styled by the shared MarkerUpdater.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.utility.LocationUtils;

abstract class MarkerState {
    /**
     * Radius fed to the circle when a location carries no accuracy.
     */
    static final float DEFAULT_ACCURACY = 150;

    protected final ItemMarkerViewOptions marker;
    protected final TrackrItem item;
    private Location currentLocation;
    /**
     * Timestamp of the newest accepted update, kept apart from currentLocation so a newer time is
     * recorded even when the position has not changed.
     */
    private long currentTime;
    private final ItemMarkerViewAdapter.MarkerUpdater markerUpdater;

    MarkerState(final ItemMarkerViewAdapter.MarkerUpdater markerUpdater, final ItemMarkerViewOptions marker, final TrackrItem item, final Location currentLocation) {
        this.marker = marker;
        this.item = item;
        this.currentLocation = currentLocation;
        this.markerUpdater = markerUpdater;
        // With a null or invalid start location the time is 0, so the first update with any
        // positive time is accepted.
        if (LocationUtils.isProvidedLocationObjectValid(currentLocation)) {
            currentTime = currentLocation.getTime();
        } else {
            currentTime = 0;
        }
    }

    /**
     * Builds the info window from the subclass's strings, or returns null when both title and
     * primary subtitle are null. The secondary subtitle and the tap action appear only together
     * with a primary subtitle, and the secondary subtitle is shown upper-cased.
     */
    final View getInfoWindow(final Activity activity) {
        final String title = getInfoWindowTitle(activity);
        final String primarySubtitle = getInfoWindowPrimarySubtitle(activity);
        final String secondarySubtitle = getInfoWindowSecondarySubtitle(activity);
        final boolean actionViewVisibility = isInfoWindowActionViewVisible(activity);
        final View infoWindowView;

        if (title != null || primarySubtitle != null) {
            infoWindowView = activity.getLayoutInflater().inflate(R.layout.map_info_window, null);
        } else {
            return null;
        }

        LinearLayout infoWindow = (LinearLayout) infoWindowView.findViewById(R.id.info_window);
        TextView titleTextView = (TextView) infoWindowView.findViewById(R.id.title);
        formatTitleText(titleTextView, title);
        TextView primarySubtitleTextView = (TextView) infoWindowView.findViewById(R.id.primary_subtitle);
        TextView secondarySubtitleTextView = (TextView) infoWindowView.findViewById(R.id.secondary_subtitle);
        if (primarySubtitle != null) {
            primarySubtitleTextView.setText(primarySubtitle);
            primarySubtitleTextView.setVisibility(View.VISIBLE);
            if (secondarySubtitle != null) {
                secondarySubtitleTextView.setText(secondarySubtitle.toUpperCase());
                secondarySubtitleTextView.setVisibility(View.VISIBLE);
            } else {
                secondarySubtitleTextView.setVisibility(View.GONE);
            }
            // Validity is checked when the window is built, but the tap handler calls
            // getCurrentLocation at tap time, so it uses whatever location is current then.
            if (actionViewVisibility && LocationUtils.isProvidedLocationObjectValid(getCurrentLocation())) {
                infoWindow.setOnClickListener((View view) -> {
                    double latitude = getCurrentLocation().getLatitude();
                    double longitude = getCurrentLocation().getLongitude();
                    String markerLabel = item.getName();

                    // The geo URI is centred on the location with a labelled query; for an item
                    // named Keys at 1.5, 2.5 it reads geo:1.5,2.5?q=1.5,2.5(Keys).
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + markerLabel + ")"));
                    // Shows a toast when no installed app handles the geo URI, since startActivity
                    // would otherwise throw ActivityNotFoundException.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, R.string.no_map_apps_installed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            primarySubtitleTextView.setVisibility(View.GONE);
        }

        return infoWindowView;
    }

    protected abstract String getInfoWindowTitle(Activity activity);

    protected abstract String getInfoWindowPrimarySubtitle(Activity activity);

    protected abstract String getInfoWindowSecondarySubtitle(final Activity activity);

    protected abstract boolean isInfoWindowActionViewVisible(final Activity activity);

    protected abstract boolean isInfoWindowVisible();

    /**
     * The next state is the return value, and a state may return itself when the event changes
     * nothing.
     */
    public abstract MarkerState onConnected();

    public abstract MarkerState onDisconnected();

    abstract void onEntry(final Context context, final MapboxMap map, final MapView mapView);

    public abstract MarkerState onStartRinging();

    public abstract MarkerState onStopRinging();

    public abstract MarkerState onItemSelected(TrackrItem item);

    public final ItemMarkerViewOptions getMarker() {
        return marker;
    }

    final void destroy(MapboxMap map) {
        map.deselectMarker(marker.getMarker());
        map.removeMarker(marker.getMarker());
    }

    public void formatTitleText(final TextView titleTextView, final String title) {
        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts an update only if it is valid and strictly newer than currentTime. Each accepted
     * update records its time and stamps it onto the existing location object. The position is
     * replaced, and both the options and the live marker are moved, only when latitude or
     * longitude differ. The circle and camera are not touched here.
     */
    public synchronized void onItemLocationUpdate(final Context context, Location itemLocation, final MapboxMap map, final MapView mapView) {
        if (LocationUtils.isProvidedLocationObjectValid(itemLocation)) {
            if (hasTimeChanged(itemLocation)) {
                currentTime = itemLocation.getTime();
                if (currentLocation != null) {
                    currentLocation.setTime(itemLocation.getTime());
                }
                if (hasLocationChanged(itemLocation)) {
                    currentLocation = itemLocation;
                    // The options are updated so that later addMarker calls use the new point, and
                    // the existing marker is moved directly.
                    marker.position(new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude()));
                    marker.getMarker().setPosition(new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude()));
                }
            }
        }
    }

    /**
     * Ignored at this level; subclasses may override it.
     */
    public synchronized void onAndroidLocationUpdate(Context context, Location androidLocation, final MapboxMap map, final MapView mapView) {
    }

    abstract boolean isItemConnected();

    abstract boolean isItemRinging();

    /**
     * True for a valid update when there is no valid current location or either coordinate
     * differs. The comparison is exact, so any difference between the doubles counts.
     */
    boolean hasLocationChanged(final Location itemLocation) {
        return LocationUtils.isProvidedLocationObjectValid(itemLocation) && (!isCurrentLocationValid() || itemLocation.getLatitude() != currentLocation.getLatitude() || itemLocation.getLongitude() != currentLocation.getLongitude());
    }

    /**
     * A time of 0 counts as no time; otherwise the update must be strictly later, so currentTime
     * 1000 rejects 1000 and accepts 1001.
     */
    boolean hasTimeChanged(final Location itemLocation) {
        return  LocationUtils.isProvidedLocationObjectValid(itemLocation) && itemLocation.getTime() != 0 && currentTime < itemLocation.getTime();
    }

    protected Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Clears every annotation. Then, only with a valid location, it re-adds the marker, draws the
     * accuracy circle and moves the camera. With an invalid location the map is left with no
     * markers.
     */
    void drawMarker(final Context context, final MapboxMap map) {
        Log.d("MapFragment", "drawMaker " + getClass().getSimpleName());

        map.deselectMarkers();
        map.clear();

        if (isCurrentLocationValid()) {
            // The view exists only once this callback runs, so its position and look are set here
            // rather than right after addMarker.
            map.addMarker(marker, new MarkerViewManager.OnMarkerViewAddedListener() {
                @Override
                public void onViewAdded(MarkerView markerView) {
                    Log.d("MapFragment", "drawMarker.onViewAdded: " + MarkerState.this.getClass().getSimpleName());
                    markerView.setPosition(new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude()));
                    markerUpdater.updateMarker(context, map, (ItemMarkerView) markerView, isItemConnected(), isItemRinging());
                }
            });
            drawAccuracyCircle(context, map);
            zoomToMarker(map);
        } else {
            if (Log.isLoggable("MapFragment", android.util.Log.DEBUG)) {
                Log.w("MapFragment", "Invalid location when drawing marker.");
            }
        }
    }

    /**
     * Restyles every marker on the map; each one must be an ItemMarkerView or the cast fails.
     */
    void updateMarker(final Context context, final MapboxMap map) {
        for (Marker marker : map.getMarkers()) {
            markerUpdater.updateMarker(context, map, (ItemMarkerView)marker, isItemConnected(), isItemRinging());
        }
    }

    /**
     * Works like drawMarker but skips the validity check and does not set the view position in the
     * callback. It relies on the options position set by onItemLocationUpdate and needs a non-null
     * current location for the accuracy circle.
     */
    void redrawMovedMarker(final Context context, final MapboxMap map) {
        Log.d("MapFragment", "redrawMovedMarker " + getClass().getSimpleName());

        map.deselectMarkers();
        map.clear();

        map.addMarker(marker, new MarkerViewManager.OnMarkerViewAddedListener() {
            @Override
            public void onViewAdded(MarkerView markerView) {
                Log.d("MapFragment", "redrawMovedMarker.onViewAdded: " + MarkerState.this.getClass().getSimpleName());
                markerUpdater.updateMarker(context, map, (ItemMarkerView) markerView, isItemConnected(), isItemRinging());
            }
        });

        drawAccuracyCircle(context, map);
        zoomToMarker(map);
    }

    void drawAccuracyCircle(final Context context, final MapboxMap map) {
        Location location = getCurrentLocation();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Falls back to DEFAULT_ACCURACY when the location has no accuracy.
        double accuracy = (location.hasAccuracy() ? location.getAccuracy() : DEFAULT_ACCURACY);
        int color = 0;
        if (isItemConnected()) {
            color = ContextCompat.getColor(context,
                    R.color.map_marker_accuracy_radius_connected);
        } else {
            color = ContextCompat.getColor(context,
                    R.color.map_marker_accuracy_radius_disconnected);
        }
        // getDimension returns pixels for the screen density; this becomes the floor for the
        // circle radius at zoom 20.
        float minRadius = context.getResources().getDimension(R.dimen.map_marker_min_radius);
        MapboxMapper.getInstance().drawBlurryCircle(map, latitude, longitude, accuracy, color, minRadius);
    }

    /**
     * Null-safe; LocationUtils checks only the coordinates, not the timestamp.
     */
    final boolean isCurrentLocationValid() {
        return currentLocation != null && LocationUtils.isProvidedLocationCoordinatesValid(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    /**
     * Returns without action when there is no map or no valid location. It passes the subclass's
     * isInfoWindowVisible so the marker is selected after the camera move only in states that show
     * the window.
     */
    private void zoomToMarker(final MapboxMap map) {
        if (map != null && isCurrentLocationValid()) {
            LatLng position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            MapboxMapper.getInstance().zoomToMarker(map, position, marker.getMarker(), isInfoWindowVisible());
        }
    }

    ItemMarkerViewAdapter.MarkerUpdater getMarkerUpdater() {
        return markerUpdater;
    }
}
