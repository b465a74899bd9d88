/*
 * Stand-in for Capacitor's JSObject (com.capacitorjs:core is not served by the registries here):
 * a JSON object whose put calls return it and throw no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putValue(key, value);
    }

    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
