// Stand-in for Capacitor's Android bridge (the real library cannot run here: see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Native code that the web layer calls through the bridge. Events go to the web layer's
 * listeners; one raised with retain while its name has no listener is kept for the first.
 */
public class Plugin {

    Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> current;
        synchronized (listeners) {
            List<Consumer<JSObject>> named = listeners.get(eventName);
            if (named == null) {
                if (retainUntilConsumed) {
                    retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
                }
                return;
            }
            current = new ArrayList<>(named);
        }
        for (Consumer<JSObject> listener : current) listener.accept(data);
    }

    void addListener(String eventName, Consumer<JSObject> listener) {
        List<JSObject> held;
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
            held = retained.remove(eventName);
        }
        if (held != null) held.forEach(listener);
    }

    String[] permissionsFor(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsFor(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // In this stub any permission that is not granted gives DENIED, even one never
                // asked, where Capacitor answers PROMPT or PROMPT_WITH_RATIONALE.
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the answer calls back the named method with call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsFor(alias), call, callbackName);
    }
}
