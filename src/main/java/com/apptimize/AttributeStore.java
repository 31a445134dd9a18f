/*
 * Keeps targeting attributes in one HashMap per EventNames namespace, all created in the
 * constructor so maps.get never returns null. Every method locks the store. Readers get new
 * HashMap copies, so callers can't change the stored maps, though the values in them are the same
 * objects.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** The attributes targeting sees, one map per namespace. */
class AttributeStore {
    private final Map<EventNames, Map<String, Object>> maps = new EnumMap<>(EventNames.class);

    AttributeStore() {
        for (EventNames type : EventNames.values()) {
            maps.put(type, new HashMap<String, Object>());
        }
    }

    /** Puts the entries (a null value removes its key); true if anything changed. */
    synchronized boolean update(EventNames type, Map<String, Object> attributes) {
        Map<String, Object> map = maps.get(type);
        boolean changed = false;
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            if (e.getValue() == null) {
                // A null value removes the key, and counts as a change only if the key was there.
                changed |= map.containsKey(e.getKey());
                map.remove(e.getKey());
            } else if (!e.getValue().equals(map.put(e.getKey(), e.getValue()))) {
                changed = true;
            }
        }
        return changed;
    }

    synchronized Object get(EventNames type, String key) {
        return maps.get(type).get(key);
    }

    synchronized void reset(EventNames type) {
        maps.get(type).clear();
    }

    synchronized Map<String, Object> getByType(EventNames type) {
        // A copy, so later updates don't show in the returned map and edits to it don't reach the
        // store.
        return new HashMap<>(maps.get(type));
    }

    synchronized Map<String, Object> getPredefined() {
        return getByType(EventNames.PREDEFINED);
    }

    synchronized Map<String, Object> getUserAttributes() {
        return getByType(EventNames.CUSTOM);
    }

    /** Every namespace but the custom one, merged. */
    synchronized Map<String, Object> getDeviceAttributes() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<EventNames, Map<String, Object>> e : maps.entrySet()) {
            // EnumMap iterates in ordinal order, so on a duplicate key the later namespace's value
            // wins.
            if (e.getKey() != EventNames.CUSTOM) {
                all.putAll(e.getValue());
            }
        }
        return all;
    }

    /** The entries of all namespaces the filter accepts. */
    synchronized Map<String, Object> filter(EntryFilter filter) {
        Map<String, Object> result = new HashMap<>();
        for (Map<String, Object> map : maps.values()) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                // Entries are tested one at a time; if matching keys sit in two namespaces, the
                // one iterated later overwrites the other in the result.
                if (filter.matches(e)) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }
}
