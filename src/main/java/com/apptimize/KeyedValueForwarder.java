/*
 * Callback that tracks an intercepted event name and wraps the call's second argument in a
 * one-entry map under extraValueKey.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class KeyedValueForwarder extends CallbackBase {
    final EventTracker tracker;
    final String extraValueKey;
    final EventData source;

    KeyedValueForwarder(EventTracker tracker, String extraValueKey, EventData source) {
        this.tracker = tracker;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        String event = (String) args[0];
        Map<String,Object> attrs = new HashMap<String,Object>();
        // A null second argument gives an empty map, not an entry with a null value; e.g. ("buy",
        // 5) tracks {extraValueKey: 5}.
        if (args[1] != null)
            attrs.put(extraValueKey, args[1]);
        tracker.dispatcher.track(event, source, attrs);
    }
}
