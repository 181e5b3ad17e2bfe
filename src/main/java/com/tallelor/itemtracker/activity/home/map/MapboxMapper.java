/*
 * Moves the Mapbox camera toward an item marker and draws a soft accuracy circle around a point. A
 * single lazily created instance is shared and holds no per-call state, so each method works only
 * from its arguments and the map's current camera and style. zoomToMarker picks an animation from
 * the current zoom and selects the marker once the camera settles. drawBlurryCircle replaces one
 * fixed source and layer pair on each call.
 */
package com.tallelor.itemtracker.activity.home.map;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.functions.Function;
import com.mapbox.mapboxsdk.style.functions.stops.Stop;
import com.mapbox.mapboxsdk.style.functions.stops.Stops;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.utility.GeoJson;
import com.tallelor.utility.LocationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for Mapbox specific mapping/visualization tasks.
 */
class MapboxMapper {
    /**
     * Created on the first getInstance call; the class keeps no other mutable state.
     */
    private static MapboxMapper instance;

    /**
     * Fixed ids mean at most one accuracy circle exists on the map, because each drawBlurryCircle
     * call removes the previous one by these ids.
     */
    private final static String MARKER_RADIUS_SOURCE_ID = "trackritems";
    private final static String MARKER_RADIUS_LAYER_ID = "trackritem-radius";
    private static final double CAMERA_BEARING = 360;
    private static final double CAMERA_TILT =  30;
    /**
     * Zoom at which the circle reaches its full computed radius; it is also the power of two
     * divided out in the radius formula.
     */
    private static final double MARKER_RADIUS_TARGET_MAX_ZOOM = 20.0;
    private static final double CAMERA_ZOOM = 15.5;

    static MapboxMapper getInstance() {
        if (instance == null) {
            instance = new MapboxMapper();
        }
        return instance;
    }

    private MapboxMapper() {
    }

    /**
     * Chooses by current zoom. Above 10 the camera pans or flies only as far as needed. Above 5 it
     * flies in over 2.5 s. At 5 or below it jumps to the target, then flies in with bearing and
     * tilt over 5 s. When infoWindowVisible is set, the marker is selected at once if it was
     * already in view, otherwise in onFinish. onCancel does nothing, so an interrupted animation
     * leaves the marker unselected.
     */
    void zoomToMarker(final MapboxMap map, LatLng position, final ItemMarkerView marker, final boolean infoWindowVisible) {
        // Bounds are read once before any camera move, so both containment checks below use the
        // view as it was when the call began.
        final LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;

            boolean bounds = LocationUtils.contains(latLngBounds, position, .5);
            Log.v("MapFragment", "Is this in bounds? " + bounds + " zoom: " + map.getCameraPosition().zoom);
            // Closes any open selection first so that at most this marker ends up selected.
            map.deselectMarkers();
            if (map.getCameraPosition().zoom > 10) {
                if (!bounds) {
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(CAMERA_ZOOM).build()), 1500, new MapboxMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            // Empty
                        }

                        @Override
                        public void onFinish() {
                            if (infoWindowVisible) {
                                map.selectMarker(marker);
                            }
                        }
                    });
                } else {
                    if (infoWindowVisible) {
                        map.selectMarker(marker);
                    }
                    // The marker already passed the .5 check, and the camera only recentres,
                    // keeping its zoom, if the stricter .7 check fails.
                    if (!LocationUtils.contains(latLngBounds, position, .7)) {
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(position).build()), 500);
                    }
                }
            } else if (map.getCameraPosition().zoom > 5) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(CAMERA_ZOOM).build()), 2500, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        // Empty
                    }

                    @Override
                    public void onFinish() {
                        if (infoWindowVisible) {
                            map.selectMarker(marker);
                        }
                    }
                });
            } else {
                // Jumps to the target without animation so the following 5 s animation only zooms,
                // rotates and tilts rather than also panning.
                map.setCameraPosition(new CameraPosition.Builder().target(position).build());
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(CAMERA_ZOOM).bearing(CAMERA_BEARING).tilt(CAMERA_TILT).build()), 5000, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        // Empty
                    }

                    @Override
                    public void onFinish() {
                        if (infoWindowVisible) {
                            map.selectMarker(marker);
                        }
                    }
                });
            }
    }

    /**
     * Removes the previous circle, then adds a point source and a blurred circle layer whose
     * radius grows with zoom, from 0 at zoom 1 to a value derived from accuracy at zoom 20.
     */
    void drawBlurryCircle(final MapboxMap map, double latitude, double longitude, double accuracy, int color, float minRadius) {
        // The layer goes before the source it reads from; both calls run even when no circle has
        // been drawn yet.
        map.removeLayer(MARKER_RADIUS_LAYER_ID);
        map.removeSource(MARKER_RADIUS_SOURCE_ID);

        try {
            JSONObject geoJSON = GeoJson.getPointFeature(latitude, longitude);
            map.addSource(new GeoJsonSource(MARKER_RADIUS_SOURCE_ID, geoJSON.toString()));

            // Passing in the stops with generic radius
            double metersPerPixel = accuracy * (Math.cos(latitude * Math.PI / 180.0) * 2 * Math.PI * 6378137.0) / Math.pow(2.0, MARKER_RADIUS_TARGET_MAX_ZOOM);
            // metersPerPixel above is accuracy times the circumference at this latitude (cos(lat)
            // × 2π × 6378137 m, the WGS84 equatorial radius) divided by 2^20. For example, at
            // latitude 0 with accuracy 150 it is about 40,075,017 / 1,048,576 × 150 ≈ 5,733, and
            // at latitude 60 about half that. Smaller results are raised to minRadius.
            if (metersPerPixel < minRadius) {
                metersPerPixel = minRadius;
            }

            // Exponential interpolation between the two stops with the given base, so the radius
            // starts at 0 at zoom 1 and curves up to the computed value at zoom 20.
            Stops stops = Stops.exponential(
                    Stop.stop(1.0, new PropertyValue("radius", 0)),
                    Stop.stop(MARKER_RADIUS_TARGET_MAX_ZOOM, new PropertyValue("radius",
                            metersPerPixel)))
                    .withBase(1.9221156F);

            CircleLayer circleLayer = new CircleLayer(
                    MARKER_RADIUS_LAYER_ID,
                    MARKER_RADIUS_SOURCE_ID);
            circleLayer.setProperties(
                    PropertyFactory.circleColor(color),
                    PropertyFactory.circleRadius(Function.zoom(stops)),
                    PropertyFactory.circleBlur(1.3F)
            );
            // Inserted above the style layer with id "building", so the circle draws over that
            // layer.
            map.addLayerAbove(circleLayer, "building");
        } catch (JSONException e) {
            Log.w("MapFragment", "Couldn't build GeoJSON for marker blur", e);
        }
    }
}
