package com.a.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Stand-in for the JSON object type of an obfuscated JSON library that can't be had; it holds an
 * org.json object. Nested e_2 values and collections are put as JSON objects and arrays.
 */
public class e_2 extends a_2 {
    private final JSONObject object;

    public e_2() {
        this(new JSONObject());
    }

    e_2(JSONObject object) {
        this.object = object;
    }

    public e_2 a(String key, Object value) {
        try {
            object.put(key, toJson(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * A nested object comes back as an e_2 that shares its data.
     */
    public Object get(String key) {
        Object value = object.opt(key);
        return value instanceof JSONObject ? new e_2((JSONObject) value) : value;
    }

    public e_2 d(String key) {
        JSONObject value = object.optJSONObject(key);
        return value == null ? null : new e_2(value);
    }

    public Integer e(String key) {
        Object value = object.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    @Override
    public String a() {
        return object.toString();
    }

    private static Object toJson(Object value) {
        if (value instanceof e_2) {
            return ((e_2) value).object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }
}
