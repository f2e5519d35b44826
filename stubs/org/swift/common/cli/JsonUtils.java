// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads values from json-simple objects by a path of keys.
 */
public class JsonUtils {
    /** The value at the keys as text (an object or array as its JSON), or null when absent. */
    public static String getString(JSONObject json, String... keys) {
        Object value = json;
        for (String key : keys) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).get(key);
        }
        if (value == null) {
            return null;
        }
        return value instanceof JSONAware ? ((JSONAware) value).toJSONString() : value.toString();
    }

    public static String getStringOrNull(JSONObject json, String... keys) {
        return StringUtils.defaultIfBlank(getString(json, keys), null);
    }

    public static Integer getInteger(JSONObject json, String... keys) {
        String value = getString(json, keys);
        return value == null ? null : Integer.valueOf(value);
    }

    public static boolean getBoolean(JSONObject json, String... keys) {
        return Boolean.parseBoolean(getString(json, keys));
    }

    /** The JSON object in the text; null for blank text. */
    public static JSONObject getJson(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Object value = parse(text);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new IllegalArgumentException("Not a JSON object: " + text);
    }

    /** The JSON object in the text, or null for text that is no JSON object. */
    public static JSONObject getJsonOrNull(String text) {
        try {
            return getJson(text);
        } catch (IllegalArgumentException notJson) {
            return null;
        }
    }

    public static JSONArray getJsonArray(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Object value = parse(text);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    static Object parse(String text) {
        try {
            return new JSONParser().parse(text);
        } catch (ParseException exception) {
            throw new IllegalArgumentException("Not JSON: " + text, exception);
        }
    }
}
