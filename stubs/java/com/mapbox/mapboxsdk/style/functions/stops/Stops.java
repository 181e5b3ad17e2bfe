// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.functions.stops;

public abstract class Stops<I, O> {

    @SafeVarargs
    public static <I, O> ExponentialStops<I, O> exponential(Stop<I, O>... stops) {
        return new ExponentialStops<>(stops);
    }
}
