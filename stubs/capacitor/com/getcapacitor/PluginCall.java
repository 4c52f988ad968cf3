// Stand-in for Capacitor's Android runtime (see Bridge): one call from the web UI, with its data and
// the way back to the caller.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    /** Receives the call's outcome: data when resolved, error (the reject message) otherwise. */
    public interface Listener {
        void onResult(JSObject data, String error);
    }

    private final String methodName;
    private final JSObject data;
    private final Listener listener;

    public PluginCall(String methodName, JSObject data, Listener listener) {
        this.methodName = methodName;
        this.data = data;
        this.listener = listener;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public JSArray getArray(String name) {
        Object v = data.opt(name);
        try {
            return v instanceof JSONArray ? new JSArray(v.toString()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public JSObject getObject(String name) {
        Object v = data.opt(name);
        try {
            return v instanceof JSONObject ? new JSObject(v.toString()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.onResult(result, null);
    }

    public void reject(String message) {
        listener.onResult(null, message);
    }
}
