// Stand-in for Capacitor's Android bridge (the real library cannot run here: see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Joins the web layer to the plugins: it creates and loads each registered plugin, hands intents,
 * the activity's end and permission answers on, and lets the web layer call plugin methods and
 * hear their events.
 */
public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int lastRequestCode;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> type : pluginClasses) {
            CapacitorPlugin about = type.getAnnotation(CapacitorPlugin.class);
            String name = about == null || about.name().isEmpty() ? type.getSimpleName() : about.name();
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + name, error);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public Activity getActivity() {
        return activity;
    }

    void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = ++lastRequestCode;
        permissionCallbacks.put(requestCode, () -> {
            try {
                Method callback = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
                callback.setAccessible(true);
                callback.invoke(plugin, call);
            } catch (InvocationTargetException error) {
                call.reject(String.valueOf(error.getCause()), "EXCEPTION");
            } catch (ReflectiveOperationException error) {
                call.reject("No permission callback " + callbackName, "UNIMPLEMENTED");
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    void onPermissionsAnswered(int requestCode) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) callback.run();
    }

    // The web layer's side.

    /** Calls a plugin method by name; the returned call gets its answer now or later. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        try {
            if (plugin == null) throw new NoSuchMethodException(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The method runs here on the caller's thread before call returns, unlike Capacitor,
            // which queues plugin methods on its own background thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException error) {
            call.reject(String.valueOf(error.getCause()), "EXCEPTION");
        } catch (ReflectiveOperationException error) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
        }
        return call;
    }

    /** Adds a web-layer listener for a plugin's event; events kept for it arrive at once. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugins.get(pluginName).addListener(eventName, listener);
    }
}
