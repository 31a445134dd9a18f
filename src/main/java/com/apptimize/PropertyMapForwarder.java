/*
 * Callback that tracks an event name and attribute map, adding the third argument under
 * extraValueKey when it is not null.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class PropertyMapForwarder extends CallbackBase {
    final EventTracker tracker;
    final String extraValueKey;
    final EventData source;

    PropertyMapForwarder(EventTracker tracker, String extraValueKey, EventData source) {
        this.tracker = tracker;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        String event = (String) args[0];
        Map<String, Object> attrs = (Map<String, Object>) args[1];
        // A null map becomes an empty one, so the dispatcher always gets a map.
        if (attrs == null)
            attrs = new HashMap<String, Object>();
        if (args[2] != null) {
            // Copies before adding, so the caller's map stays unchanged; e.g. ("buy", {a:1}, 5)
            // tracks {a:1, extraValueKey:5}.
            attrs = new HashMap<String, Object>(attrs);
            attrs.put(extraValueKey, args[2]);
        }
        tracker.dispatcher.track(event, source, attrs);
    }

}
