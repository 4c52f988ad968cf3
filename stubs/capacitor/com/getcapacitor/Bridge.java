// Stand-in for Capacitor's Android runtime. The real runtime can't be built or run here: its AndroidX
// resources need a newer aapt than Debian's, and Robolectric's WebView runs no JavaScript. This plain
// bridge does its part for the native plugins: it loads the registered plugins with the activity as
// their context, invokes a @PluginMethod by plugin name and method name with the call's data, hands
// resolve/reject back to the caller, and tells the plugins when the activity is destroyed.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Context context;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        this.context = context;
        for (Class<? extends Plugin> cls : pluginClasses) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(cls.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plugin " + cls.getName(), e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** What the web UI's call of `name.method(data)` does; the outcome reaches the call's listener. */
    public void callPluginMethod(String pluginName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin " + pluginName + " is not registered");
            return;
        }
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(call.getMethodName()) && m.isAnnotationPresent(PluginMethod.class)) {
                try {
                    m.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    call.reject(e.getMessage());
                }
                return;
            }
        }
        call.reject("method " + call.getMethodName() + " is not implemented on " + pluginName);
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
