// Stand-in for Capacitor's Android bridge (the real library cannot run here: see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** A JSON object handed between the web layer and native code; its puts throw nothing. */
public class JSObject extends JSONObject {

    public static JSObject fromJSONObject(JSONObject source) {
        JSObject copy = new JSObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, source.opt(key));
        }
        return copy;
    }

    public String getString(String key, String defaultValue) {
        Object value = opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInteger(String key, Integer defaultValue) {
        Object value = opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // A null key or a non-finite number is left out.
        }
        return this;
    }
}
