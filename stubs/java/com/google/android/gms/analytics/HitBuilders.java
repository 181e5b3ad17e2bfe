// Stand-in for Google Analytics (com.google.android.gms.analytics.HitBuilders, play-services-analytics):
// builds the parameter map of an event hit, with the measurement protocol's keys.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /**
     * The library's EventBuilder inherits set, setAll and custom-dimension setters from
     * HitBuilder; this stub has none.
     */
    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();

        public EventBuilder() {
            map.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            map.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }
}
