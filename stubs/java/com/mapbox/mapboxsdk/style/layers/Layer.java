// Stand-in for the Mapbox Android SDK 5.x map renderer, whose native renderer cannot run on this host.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** A later value of a property replaces the earlier one. */
    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name) {
        return (PropertyValue<T>) properties.get(name);
    }
}
