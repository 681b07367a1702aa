/*
 * Holds named values of mixed types in a map, with typed put, has, get and opt accessors, and
 * converts to and from org.json objects. Typed getters fall back to false, 0, 0.0 or null when the
 * key is absent or mapped to null, and the has methods test the stored type.
 */
package com.pelvirel.android.util;

import com.pelvirel.android.json.JSONHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A helper class for variety types of parameters.
 */
public class MEKParameters {

    /**
     * Keys are always non-null strings because put ignores null keys; values may be null.
     */
    private Map map_ = new HashMap();

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            for (Iterator i = map_.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                Object value = e.getValue();
                // Null values are left out, so a key put with null does not survive a round trip
                // through JSON; an exception midway returns the object built so far.
                if (value != null) {
                    json.put((String)e.getKey(), value);
                }
            }
        }
        catch (Exception e1) {}
        return json;
    }

    public static MEKParameters fromJSONObject(JSONObject json) {
        MEKParameters parameters = new MEKParameters();
        try {
            for (Iterator i = json.keys(); i.hasNext();) {
                String key = (String)i.next();
                // Values are stored as org.json returns them, without conversion to the types the
                // typed getters expect.
                parameters.put(key, json.get(key));
            }
	}
	catch (Exception e) {}
	return parameters;
    }

    public static MEKParameters fromJSONString(String jsonString) {
        return fromJSONObject(JSONHelper.newJSONObjectNoException(jsonString));
    }

    public MEKParameters put(String key, Object value) {
        if (key != null) {
            map_.put(key, value);
        }
        return this;
    }

    public boolean has(String key) {
        return (key != null ? map_.containsKey(key) : false);
    }

    public Object get(String key) {
        // Checking has first means a null key returns null without touching the map.
        return (has(key) ? map_.get(key) : null);
    }

    public MEKParameters remove(String key) {
        if (has(key)) {
            map_.remove(key);
        }
        return this;
    }

    public MEKParameters put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public boolean hasBoolean(String key) {
        return (get(key) instanceof Boolean);
    }

    public boolean getBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean def) {
        // The cast needs the stored value to be a Boolean or null, which hasBoolean can check
        // first; the int, double and String accessors need their own types in the same way.
        Boolean value = (Boolean)get(key);
        return (value != null ? value.booleanValue() : def);
    }

    public MEKParameters put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public boolean hasInt(String key) {
        return (get(key) instanceof Integer);
    }

    public int getInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int def) {
        Integer value = (Integer)get(key);
        return (value != null ? value.intValue() : def);
    }

    public MEKParameters put(String key, double value) {
        return put(key, Double.valueOf(value));
    }

    public boolean hasDouble(String key) {
        return (get(key) instanceof Double);
    }

    public double getDouble(String key) {
        return optDouble(key, 0);
    }

    public double optDouble(String key, double def) {
        Double value = (Double)get(key);
        return (value != null ? value.doubleValue() : def);
    }

    public boolean hasString(String key) {
        return (get(key) instanceof String);
    }

    public String getString(String key) {
        return optString(key, null);
    }

    public String optString(String key, String def) {
        String value = (String)get(key);
        return (value != null ? value : def);
    }

}
