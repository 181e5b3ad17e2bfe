// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.annotations;

public abstract class Annotation {

    /** Given by the map when the annotation is added; -1 before that. */
    private long id = -1;

    protected Annotation() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
