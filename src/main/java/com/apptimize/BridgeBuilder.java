package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Collects the methods of a target that other processes may call by name, and builds its WebBridge. */
class BridgeBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    BridgeBuilder(Object target) {
        this.target = target;
    }

    BridgeBuilder register(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    WebBridge build(ApptimizeConfig settings) {
        return new WebBridge(target, methods, settings);
    }
}
