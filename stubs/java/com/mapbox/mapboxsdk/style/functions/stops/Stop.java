// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.functions.stops;

import com.mapbox.mapboxsdk.style.layers.PropertyValue;

/** One input and the value the function gives there. */
public class Stop<I, O> {

    public final I in;
    public final O out;

    Stop(I in, O out) {
        this.in = in;
        this.out = out;
    }

    public static <I, O> Stop<I, O> stop(I in, PropertyValue<O> output) {
        return new Stop<>(in, output.value);
    }
}
