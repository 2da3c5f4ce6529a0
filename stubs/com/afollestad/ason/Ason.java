// Stand-in for afollestad's Ason: a thin reader over the framework's org.json JSONObject.
package com.afollestad.ason;

import org.json.JSONException;
import org.json.JSONObject;

public class Ason {
    private final JSONObject json;

    public Ason(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public boolean getBool(String key) {
        return json.optBoolean(key, false);
    }

    public String getString(String key) {
        // Keys are read literally here; real Ason follows dotted keys into nested objects.
        return json.has(key) ? json.optString(key) : null;
    }

    public int getInt(String key) {
        return json.optInt(key, 0);
    }
}
