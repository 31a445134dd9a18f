/*
 * Callback that tracks an event whose attributes combine the tracker's cached properties for the
 * target with the map passed in. The tracker resolves the event name from the target and those
 * combined attributes.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class PropertyCacheForwarder extends CallbackBase {
    final EventTracker tracker;
    final Map properties;
    final EventData source;

    PropertyCacheForwarder(EventTracker tracker, Map properties, EventData source) {
        this.tracker = tracker;
        this.properties = properties;
        this.source = source;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        boolean earlyExit = EventTracker.earlyExit;
        // Gives properties an entry, starting as an empty map, for each target seen.
        if (!properties.containsKey(target))
            properties.put(target, new HashMap());
        Map attrs = new HashMap();
        // combine the tracker's cached extras with the passed attributes
        attrs.putAll(tracker.cachedProperties.get(target));
        // The passed attributes go in second, so they override cached ones with the same key.
        attrs.putAll((Map) args[0]);
        String event = tracker.resolveEventName(target, attrs);
        tracker.dispatcher.track(event, source, attrs);
        if (earlyExit) {
            TaggedRunnable.level++;
        }
    }
}
