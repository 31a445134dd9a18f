package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks what the user sees: the activity name and root view of each tracked object (activity or fragment),
 * which object is in front, and the values view actions report.
 */
class TrackingController {
    final ValueStore valueStore = new ValueStore();
    final ViewRegistry viewRegistry = new ViewRegistry();
    private final Map<Object, String> names = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private final Map<Object, WeakReference<View>> views = Collections.synchronizedMap(new WeakHashMap<Object, WeakReference<View>>());
    private volatile WeakReference<Object> current = new WeakReference<Object>(null);

    void trackActivityNameTag(Object tag, Activity activity) {
        names.put(tag, activity.getClass().getName());
    }

    /** tag is in front until another object is. */
    void trackObjectManualUntil(Object tag) {
        current = new WeakReference<Object>(tag);
    }

    void trackViewIdentifier(Object tag, View view, Integer identifier) {
        views.put(tag, new WeakReference<View>(view));
    }

    void trackObjectDestroyed(Object tag) {
        names.remove(tag);
        views.remove(tag);
        viewRegistry.identifiers.remove(tag);
        if (current.get() == tag) {
            current = new WeakReference<Object>(null);
        }
    }

    /** The values reported by view actions, in order. */
    static class ValueStore {
        final List<Object> values = Collections.synchronizedList(new ArrayList<Object>());

        void putLong(Long value) {
            values.add(value);
        }

        void putString(String value) {
            values.add(value);
        }
    }

    /** Gives each tracked object a number, the same for as long as it lives. */
    static class ViewRegistry {
        private final Map<Object, Integer> identifiers = new WeakHashMap<Object, Integer>();
        private int next;

        ViewRegistry getIdentifiers() {
            return this;
        }

        synchronized Integer lookup(Object tag) {
            Integer id = identifiers.get(tag);
            if (id == null) {
                identifiers.put(tag, id = next++);
            }
            return id;
        }
    }
}
