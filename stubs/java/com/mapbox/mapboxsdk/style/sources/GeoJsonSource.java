// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonSource extends Source {

    private final String geoJson;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        this.geoJson = geoJson;
    }

    /** Stand-in accessor: the GeoJSON text the source was made from. */
    public String getGeoJson() {
        return geoJson;
    }
}
