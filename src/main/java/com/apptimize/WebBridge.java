package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors calls between the processes of the app. Each bridge is keyed by its target's class; once
 * connect gives the service link, invoke sends a named call with the sender's checksum under that
 * key, and the link hands calls received for the key to recordValue, which runs the registered
 * method on the target here and returns the target's checksum afterwards.
 */
class WebBridge {
    private static ApptimizeManager manager;
    private static final Map<String, WebBridge> bridges = new HashMap<>();

    private final Object target;
    private final Map<String, Method> methods;
    private final ApptimizeConfig settings;
    private final String key;

    WebBridge(Object target, Map<String, Method> methods, ApptimizeConfig settings) {
        this.target = target;
        this.methods = methods;
        this.settings = settings;
        this.key = target.getClass().getName();
        synchronized (WebBridge.class) {
            bridges.put(key, this);
            if (manager != null) {
                manager.putHandler(key, this);
            }
        }
    }

    /** Sets the service link calls go over, and registers the bridges with it. */
    static synchronized void connect(ApptimizeManager serviceManager) {
        manager = serviceManager;
        for (Map.Entry<String, WebBridge> entry : bridges.entrySet()) {
            manager.putHandler(entry.getKey(), entry.getValue());
        }
    }

    void invoke(String name, long checksum, Object[] args) {
        ApptimizeManager link;
        synchronized (WebBridge.class) {
            link = manager;
        }
        if (link != null && settings.isEnabled()) {
            link.trackEvent(key, name, checksum, args);
        }
    }

    long recordValue(String name, Object[] args) {
        Method method = methods.get(name);
        if (method != null) {
            try {
                method.invoke(target, args);
            } catch (Exception e) {
                Logger.error(SnapshotManager.TAG, "bridge call failed: " + name, e);
            }
        }
        TimerControl timer = getTimer();
        return timer != null ? timer.getElapsedMillis() : 0L;
    }

    TimerControl getTimer() {
        return target instanceof TimerControl ? (TimerControl) target : null;
    }
}
