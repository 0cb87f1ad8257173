package com.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JSON value type of an obfuscated JSON library that can't be had; it hands
 * the work on to org.json, which Android ships.
 */
public abstract class a_2 {
    /**
     * Parses JSON object text.
     */
    public static e_2 b(String text) {
        try {
            return new e_2(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The JSON text of this value.
     */
    public abstract String a();
}
