/*
 * Keeps a list of BindingHook objects for each reflected Method and gives the engine one callback
 * per method. The first install for a method registers, through ReflectionGate, a callback that
 * runs every hook in that method's list; later installs only append to the list.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK side of the setter hooks: the binding hooks of each hooked method, run by one engine hook per method. */
final class MethodHooks {
    private static final Map<Method, List<BindingHook>> hooks = new ConcurrentHashMap<Method, List<BindingHook>>();

    private MethodHooks() {
    }

    /**
     * Synchronized so that two first installs for one method cannot both create a list and
     * register two callbacks.
     */
    static synchronized void install(Method method, BindingHook hook) {
        List<BindingHook> list = hooks.get(method);
        if (list == null) {
            // The callback captures this same CopyOnWriteArrayList, so hooks appended later also
            // run, and iterating it in the callback stays valid while install appends on another
            // thread.
            final List<BindingHook> all = list = new CopyOnWriteArrayList<BindingHook>();
            hooks.put(method, list);
            ReflectionGate.addHookIfAbsent(method, new CallbackBase() {
                @Override
                public void invoke(Method called, Object target, Object[] args) {
                    for (BindingHook bindingHook : all) {
                        bindingHook.invoke(called, target, args);
                    }
                }
            });
        }
        list.add(hook);
    }
}
