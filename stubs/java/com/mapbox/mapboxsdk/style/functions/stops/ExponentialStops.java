// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.functions.stops;

import java.util.Arrays;
import java.util.Iterator;

/** Values between stops grow exponentially with the base (1 is linear). */
public class ExponentialStops<I, O> extends Stops<I, O> implements Iterable<Stop<I, O>> {

    private final Stop<I, O>[] stops;
    private float base = 1;

    @SafeVarargs
    public ExponentialStops(Stop<I, O>... stops) {
        this.stops = stops;
    }

    public ExponentialStops<I, O> withBase(float base) {
        this.base = base;
        return this;
    }

    public float getBase() {
        return base;
    }

    @Override
    public Iterator<Stop<I, O>> iterator() {
        return Arrays.asList(stops).iterator();
    }
}
