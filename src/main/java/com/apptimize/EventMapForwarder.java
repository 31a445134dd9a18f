/*
 * Callback that passes an intercepted call's event name and attribute map straight to the
 * dispatcher under the configured source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class EventMapForwarder extends CallbackBase {
    final EventTracker tracker;
    final EventData source;

    EventMapForwarder(EventTracker tracker, EventData source) {
        this.tracker = tracker;
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        String event = (String) args[0];
        Map<String,Object> attrs = (Map<String,Object>) args[1];
        // A null map becomes an empty one, so the dispatcher always receives a map; a non-null map
        // is passed as it is, not copied.
        if (attrs == null) {
            attrs = new HashMap<String,Object>();
        }
        tracker.dispatcher.track(event, source, attrs);
    }
}
