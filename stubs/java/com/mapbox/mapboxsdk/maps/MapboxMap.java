// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
// Keeps what the app places on the map (markers, selection, sources, layers, camera, padding,
// adapters) in fields instead of handing it to the native renderer.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapboxMap {

    private final MapView mapView;
    private final MarkerViewManager markerViewManager;
    private final Projection projection;
    private final Map<Long, Marker> markers = new LinkedHashMap<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    /** Style layers, bottom first. The stand-in loads no style, so only the app's layers are here. */
    private final List<Layer> layers = new ArrayList<>();
    private long nextMarkerId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int[] padding = new int[4];
    private InfoWindowAdapter infoWindowAdapter;
    private Runnable transition;
    private CancelableCallback transitionCallback;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.markerViewManager = new MarkerViewManager(mapView);
        this.projection = new Projection(mapView, this);
    }

    public MarkerView addMarker(BaseMarkerViewOptions<?, ?> markerOptions,
                                MarkerViewManager.OnMarkerViewAddedListener onMarkerViewAddedListener) {
        MarkerView marker = markerOptions.getMarker();
        marker.setId(nextMarkerId++);
        markers.put(marker.getId(), marker);
        markerViewManager.addMarkerView(marker, onMarkerViewAddedListener);
        return marker;
    }

    /** Removes by id, so a marker that is not on the map removes nothing. */
    public void removeMarker(Marker marker) {
        deselectMarker(marker);
        if (marker instanceof MarkerView) {
            markerViewManager.removeMarkerView((MarkerView) marker);
        }
        markers.remove(marker.getId());
    }

    /** Removes every marker. Sources and layers stay, as in the SDK. */
    public void clear() {
        deselectMarkers();
        for (Marker marker : markers.values()) {
            if (marker instanceof MarkerView) {
                markerViewManager.removeMarkerView((MarkerView) marker);
            }
        }
        markers.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers.values());
    }

    /** Only one marker is selected at a time; selecting opens its info window. */
    public void selectMarker(Marker marker) {
        if (marker == null || selectedMarkers.contains(marker)) {
            return;
        }
        deselectMarkers();
        marker.showInfoWindow(this, mapView);
        selectedMarkers.add(marker);
    }

    public void deselectMarker(Marker marker) {
        int index = selectedMarkers.indexOf(marker);
        if (index >= 0) {
            selectedMarkers.remove(index).hideInfoWindow();
        }
    }

    public void deselectMarkers() {
        for (Marker marker : selectedMarkers) {
            marker.hideInfoWindow();
        }
        selectedMarkers.clear();
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selectedMarkers);
    }

    public MarkerViewManager getMarkerViewManager() {
        return markerViewManager;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Jumps at once, cancelling a running animation. */
    public void setCameraPosition(CameraPosition position) {
        if (!position.equals(cameraPosition)) {
            cancelTransition();
            cameraPosition = merge(position);
        }
    }

    public final void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, durationMs, null);
    }

    /**
     * The camera reaches the target when durationMs have passed on the main looper, then the
     * callback finishes; a later move first cancels this one. A move to the current position does
     * nothing, as in the SDK.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition target = update.getCameraPosition(this);
        if (target.equals(cameraPosition)) {
            return;
        }
        cancelTransition();
        transitionCallback = callback;
        transition = () -> {
            transition = null;
            transitionCallback = null;
            cameraPosition = merge(target);
            if (callback != null) {
                callback.onFinish();
            }
        };
        mapView.handler.postDelayed(transition, durationMs);
    }

    private void cancelTransition() {
        if (transition != null) {
            mapView.handler.removeCallbacks(transition);
            CancelableCallback callback = transitionCallback;
            transition = null;
            transitionCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /** Unset builder values (null target, negative numbers) keep the current ones. */
    private CameraPosition merge(CameraPosition position) {
        return new CameraPosition(position.target != null ? position.target : cameraPosition.target,
                position.zoom >= 0 ? position.zoom : cameraPosition.zoom,
                position.tilt >= 0 ? position.tilt : cameraPosition.tilt,
                position.bearing >= 0 ? position.bearing % 360 : cameraPosition.bearing);
    }

    public Projection getProjection() {
        return projection;
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
    }

    public int[] getPadding() {
        return padding;
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source already exists: " + source.getId());
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String sourceId) {
        return sources.get(sourceId);
    }

    public Source removeSource(String sourceId) {
        return sources.remove(sourceId);
    }

    public Layer getLayer(String layerId) {
        for (Layer layer : layers) {
            if (layer.getId().equals(layerId)) {
                return layer;
            }
        }
        return null;
    }

    /** Goes right above the named layer, or on top when there is no such layer. */
    public void addLayerAbove(Layer layer, String above) {
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer already exists: " + layer.getId());
        }
        Layer sibling = getLayer(above);
        layers.add(sibling != null ? layers.indexOf(sibling) + 1 : layers.size(), layer);
    }

    public Layer removeLayer(String layerId) {
        Layer layer = getLayer(layerId);
        layers.remove(layer);
        return layer;
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    /** Makes the views of markers of exactly class U. */
    public abstract static class MarkerViewAdapter<U extends MarkerView> {

        private final Context context;
        private final Class<U> markerClass;

        @SuppressWarnings("unchecked")
        public MarkerViewAdapter(Context context) {
            this.context = context;
            this.markerClass = (Class<U>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }

        public abstract View getView(U marker, View convertView, ViewGroup parent);

        public final Class<U> getMarkerClass() {
            return markerClass;
        }

        public final Context getContext() {
            return context;
        }
    }
}
