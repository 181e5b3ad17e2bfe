// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.functions.Function;

import java.util.Locale;

public class PropertyFactory {

    /** The color becomes an "rgba(r, g, b, a)" string, as the SDK passes it to the style. */
    public static PropertyValue<String> circleColor(int value) {
        return new PropertyValue<>("circle-color", String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF, ((value >> 24) & 0xFF) / 255.0f));
    }

    public static <T> PropertyValue<Function<T, Float>> circleRadius(Function<T, Float> function) {
        return new PropertyValue<>("circle-radius", function);
    }

    public static PropertyValue<Float> circleBlur(Float value) {
        return new PropertyValue<>("circle-blur", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }
}
