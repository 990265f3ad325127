package com.branovex.android.utils;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON objects into Bundles and back. Strings, booleans, ints, longs, doubles and nested
 * objects (as nested Bundles) go across both ways.
 */
public final class DataUtils {

    private DataUtils() {

    }

    /**
     * @throws JSONException for a value of another kind, such as an array or null.
     */
    public static Bundle JSONtoBundle(JSONObject json) throws JSONException {
        final Bundle bundle = new Bundle();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = json.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, JSONtoBundle((JSONObject) value));
            } else {
                throw new JSONException("Unsupported value for " + key + ": " + value);
            }
        }
        return bundle;
    }

    /**
     * @return the Bundle as a JSONObject, with nested Bundles as nested objects; null for null.
     */
    public static JSONObject bundleToJSON(Bundle bundle) throws JSONException {
        if (bundle == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            json.put(key, value instanceof Bundle ? bundleToJSON((Bundle) value) : value);
        }
        return json;
    }
}
