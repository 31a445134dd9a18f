/*
 * Keeps one process-wide registry of declared variables, grouped by name, so several declarations
 * of one name sit side by side in registration order. Every method synchronizes on the class, and
 * getAll hands out fresh maps and lists, so callers can iterate them without holding the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The dynamic variables the app has declared, by name. */
final class VariableStore {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<>();

    private VariableStore() {
    }

    static synchronized void register(ApptimizeVar variable) {
        String name = VariableHelper.getName(variable);
        List<ApptimizeVar> list = variables.get(name);
        if (list == null) {
            variables.put(name, list = new ArrayList<>());
        }
        list.add(variable);
    }

    static synchronized void remove(String name) {
        // Drops every declaration under the name at once.
        variables.remove(name);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
