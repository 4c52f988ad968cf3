// Stand-in for Capacitor's Android runtime (see Bridge): a JSON object whose put chains.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // Like Capacitor's own JSObject, an invalid value (NaN, a null key) is left out.
        }
        return this;
    }
}
