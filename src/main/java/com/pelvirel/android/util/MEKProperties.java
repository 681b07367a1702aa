/*
 * Extends Properties with null-checked puts and conversion to a JSON object, a JSON string or a
 * URL query string, and can fill itself from a JSON string. Every conversion walks
 * stringPropertyNames, so only entries whose key and value are both strings take part, including
 * those from a defaults table.
 */
package com.pelvirel.android.util;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class MEKProperties extends Properties {

    private static final String LOG_TAG = MEKProperties.class.getSimpleName();

    public boolean putNonNull(String key, String value) {
        if (key != null && value != null) {
            setProperty(key, value);
            return true;
        }
        return false;
    }

    @Override
    public MEKProperties clone() {
        // The copy is a new MEKProperties holding the string entries flattened from this table and
        // its defaults, with no defaults table of its own.
        MEKProperties properties = new MEKProperties();
        for (String key : stringPropertyNames()) {
            properties.put(key, getProperty(key));
        }
        return properties;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        for (String key : stringPropertyNames()) {
            try {
                json.put(key, getProperty(key));
            }
            catch (Exception e) {
                MEKLog.e(LOG_TAG, "to JSON error", e);
            }
        }

        return json;
    }

    public boolean readFromJSONString(String jsonString) {
        boolean success;

        try {
            JSONObject json = new JSONObject(jsonString);
            String key;
            for (Iterator iterator = json.keys(); iterator.hasNext();) {
                key = (String)iterator.next();
                // String.valueOf turns numbers, booleans and nested objects into their text, and
                // JSON null into "null". Keys are merged into existing entries, and a parse
                // failure returns false.
                setProperty(key, String.valueOf(json.get(key)));
            }
            success = true;
        }
        catch (Exception e) {
            MEKLog.e(LOG_TAG, "readFromJSONString error", e);
            success = false;
        }

        return success;
    }

    public String getJSONString(boolean nullIfEmpty) {
        JSONObject json = toJSON();
        String jsonString;

        if (!(nullIfEmpty && json.length() == 0)) {
            jsonString = json.toString();
        }
        else {
            jsonString = null;
        }
        return jsonString;
    }

    public String getUrlQuery(boolean nullIfEmpty) {
        String urlQuery = "";

        for (Iterator iterator = stringPropertyNames().iterator(); iterator.hasNext();) {
            String key = (String)iterator.next();
            String value;
            try {
                // Only values are URL-encoded as UTF-8, not keys: {a="x y"} gives "a=x+y", and
                // entries are joined with '&' in the set's iteration order.
                value = key + '=' + URLEncoder.encode(getProperty(key), "utf-8");
            }
            catch (Exception e) {
                value = null;
            }
            if (value != null) {
                if (urlQuery.length() > 0) {
                    urlQuery += '&' + value;
                }
                else {
                    urlQuery = value;
                }
            }
        }
        if (urlQuery.length() <= 0 && nullIfEmpty) {
            urlQuery = null;
        }

        return urlQuery;
    }

}
