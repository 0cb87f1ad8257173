/*
 * A failed put surfaces as IllegalArgumentException.
 */
package com.json.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a JSON model library's item that can't be had: one org.json object.
 */
public class JsonItem extends JSONObject {
    public JsonItem set(String key, Object value) {
        try {
            put(key, wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
