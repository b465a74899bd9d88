/*
 * Stand-in for Capacitor's BridgeActivity (com.capacitorjs:core is not served by the registries
 * here): creates each registered plug-in for this activity and hands it the web layer's calls,
 * as Capacitor.Plugins.NAME.METHOD(options) does.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    /**
     * This stub only creates each registered plug-in on create and loads no web page, unlike
     * Capacitor's BridgeActivity, which builds its WebView and bridge in onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** Invokes the @PluginMethod methodName of the plug-in filed under pluginName. */
    public void callPlugin(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin " + pluginName + " is not registered");
            return;
        }
        Method method = null;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ignored) {
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("method " + pluginName + "." + methodName + " not found");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            call.reject(methodName + " failed: " + cause.getMessage());
        }
    }
}
