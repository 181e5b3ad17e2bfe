// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.functions;

import com.mapbox.mapboxsdk.style.functions.stops.Stops;

/** A style value that follows its input (here the zoom) through stops. */
public class Function<I, O> {

    private final Stops<I, O> stops;

    Function(Stops<I, O> stops) {
        this.stops = stops;
    }

    /** Takes any stops, as the 5.x API the app calls does (5.4.1 narrowed it to exponential/interval stops). */
    public static <Z extends Number, O> Function<Z, O> zoom(Stops<Z, O> stops) {
        return new Function<>(stops);
    }

    public Stops<I, O> getStops() {
        return stops;
    }
}
