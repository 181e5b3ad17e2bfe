/*
 * Builds a GeoJSON FeatureCollection holding exactly one Point feature for a coordinate pair,
 * using org.json objects. Keys and type names are kept as constants, and the nested blocks only
 * limit the scope of the feature and geometry locals.
 */
package com.tallelor.itemtracker.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoJson {
    private static String KEY_TYPE = "type";

    private interface Type {
        String FEATURE = "Feature";
        String FEATURE_COLLECTION = "FeatureCollection";
        String POINT = "Point";
    }

    private static String KEY_FEATURES = "features";

    private interface Feature {
        String KEY_GEOMETRY = "geometry";
    }

    private interface Point {
        String KEY_COORDINATES = "coordinates";
    }

    private static String KEY_PROPERTIES = "properties";

    public static JSONObject getPointFeature(double latitude, double longitude) throws JSONException {
        JSONObject root = new JSONObject();
        root.put(KEY_TYPE, Type.FEATURE_COLLECTION);
        JSONArray features = new JSONArray();
        {
            JSONObject feature = new JSONObject();
            feature.put(KEY_TYPE, Type.FEATURE);
            // An empty properties object is still written, because a GeoJSON Feature carries a
            // properties member even when it has no data.
            feature.put(KEY_PROPERTIES, new JSONObject());
            {
                JSONObject geometry = new JSONObject();
                geometry.put(KEY_TYPE, Type.POINT);
                JSONArray coordinates = new JSONArray();
                // GeoJSON puts longitude before latitude, so latitude 52.5 and longitude 13.4 give
                // the array [13.4, 52.5]; swapping these two lines would misplace the point.
                coordinates.put(longitude);
                coordinates.put(latitude);
                geometry.put(Point.KEY_COORDINATES, coordinates);
                feature.put(Feature.KEY_GEOMETRY, geometry);
            }
            features.put(feature);
        }
        root.put(KEY_FEATURES, features);
        return root;
    }
}
