// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
// Computes the visible region from the camera, the padding and the view size with the
// renderer's Web Mercator math (512 px tiles per density unit); tilt is not taken into account.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    public VisibleRegion getVisibleRegion() {
        CameraPosition camera = mapboxMap.getCameraPosition();
        int[] padding = mapboxMap.getPadding();
        float density = mapView.getResources().getDisplayMetrics().density;
        double worldSize = 512 * Math.pow(2, camera.zoom);
        // The target sits in the middle of the padded area, so the view's centre is shifted.
        double centerX = (camera.target.getLongitude() + 180) / 360 * worldSize + (padding[2] - padding[0]) / 2.0 / density;
        double centerY = (180 - Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.getLatitude()) / 2))))
                / 360 * worldSize + (padding[3] - padding[1]) / 2.0 / density;
        double halfWidth = mapView.getWidth() / 2.0 / density;
        double halfHeight = mapView.getHeight() / 2.0 / density;
        return new VisibleRegion(LatLngBounds.from(latitude(centerY - halfHeight, worldSize),
                longitude(centerX + halfWidth, worldSize), latitude(centerY + halfHeight, worldSize),
                longitude(centerX - halfWidth, worldSize)));
    }

    private static double latitude(double y, double worldSize) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(180 - y * 360 / worldSize)))) - 90;
    }

    private static double longitude(double x, double worldSize) {
        return Math.max(-180, Math.min(180, x * 360 / worldSize - 180));
    }
}
