// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
