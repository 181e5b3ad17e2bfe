// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {

    private final String sourceId;

    public CircleLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public PropertyValue<String> getCircleColor() {
        return getProperty("circle-color");
    }

    /** Its value is a Function when the radius was given as one. */
    public PropertyValue<Float> getCircleRadius() {
        return getProperty("circle-radius");
    }

    public PropertyValue<Float> getCircleBlur() {
        return getProperty("circle-blur");
    }
}
