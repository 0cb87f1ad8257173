package com.json.model;

import com.a.a.e_2;

/**
 * Stand-in for a JSON model library's item that can't be had: one JSON object, joined to e_2.
 */
public class JsonItem extends e_2 {
    public JsonItem set(String key, Object value) {
        a(key, value);
        return this;
    }
}
