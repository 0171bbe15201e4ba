// Stand-in for Capacitor's JSObject: a JSONObject whose put chains and whose getString gives
// null for a missing key, as the web layer's values arrive.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Capacitor's JSObject, whose getString falls back on org.json and turns a number into its
 * text, this stub gives null for any value that is not a string.
 */
public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String key) {
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }

    public JSObject getJSObject(String name) {
        Object value = opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (JSONException exception) {
            return null;
        }
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return this;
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
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }
}
