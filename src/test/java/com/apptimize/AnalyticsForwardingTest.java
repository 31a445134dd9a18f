/*
 * Installs one forwarder hook for each method of the local Analytics class, calls each method
 * through HookEngine, then checks the events pending in the store's results tracker and one user
 * attribute. The events helper turns each pending event into a name=properties string with the
 * keys sorted, so the order and contents of all events compare as one string.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls to hooked analytics methods reach the forwarders and become tracked events and attributes. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsForwardingTest {

    /** A third-party analytics SDK in the app. */
    public static class Analytics {
        public void logEvent(String name, Bundle params) {
        }

        public void track(String name, Map<String, Object> props) {
        }

        public void trackJson(String name, JSONObject props) {
        }

        public void trackValue(String name, Object value) {
        }

        public void setUserProperty(String key, String value) {
        }

        public void trackCached(Map<String, Object> props) {
        }

        public void setUserJson(Object json) {
        }
    }

    /**
     * Finds a public method by name alone, which works because the names in Analytics are unique;
     * a name that is not found fails the test.
     */
    private static Method method(String name) {
        for (Method m : Analytics.class.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError(name);
    }

    private static List<String> events(ApptimizeStore store) {
        List<String> out = new ArrayList<>();
        // Only entries of type event are kept. Their properties are copied into a TreeMap so keys
        // print sorted, e.g. {x=1, from=cache} prints as {from=cache, x=1}.
        for (Map<String, Object> e : store.resultsTracker.getPending()) {
            if ("event".equals(e.get("type"))) {
                out.add(e.get("name") + "=" + new java.util.TreeMap<>((Map<?, ?>) e.get("properties")));
            }
        }
        return out;
    }

    @Test
    public void hookedAnalyticsCallsAreTracked() throws Exception {
        try (TestSdk sdk = new TestSdk()) {
            ApptimizeStore store = sdk.store();
            EventTracker tracker = new EventTracker(store, sdk.app.getClassLoader());
            // EventTracker's init steps find these methods by blank hidden names; install its forwarders as they would
            ReflectionGate.addHookIfAbsent(method("logEvent"), new BundleEventForwarder(tracker, EventData.DEFAULT));
            ReflectionGate.addHookIfAbsent(method("track"), new EventMapForwarder(tracker, EventData.DEFAULT));
            ReflectionGate.addHookIfAbsent(method("trackJson"), new JsonEventForwarder(tracker, EventData.DEFAULT));
            ReflectionGate.addHookIfAbsent(method("trackValue"), new KeyedValueForwarder(tracker, "value", EventData.KEYED));
            ReflectionGate.addHookIfAbsent(method("setUserProperty"), new IgnoredValueForwarder(tracker));
            ReflectionGate.addHookIfAbsent(method("trackCached"),
                    new PropertyCacheForwarder(tracker, tracker.cachedProperties, EventData.DEFAULT));
            ReflectionGate.addHookIfAbsent(method("setUserJson"), new FieldJsonHandler(tracker));

            Analytics analytics = new Analytics();
            Bundle params = new Bundle();
            params.putString("level", "3");
            HookEngine.call(method("logEvent"), analytics, "purchase", params);
            // An empty event name produces no event: the expected list has nothing between
            // purchase and open.
            HookEngine.call(method("logEvent"), analytics, "", params);
            // A null properties map still yields an event, with empty properties: open={}.
            HookEngine.call(method("track"), analytics, "open", null);
            HookEngine.call(method("trackJson"), analytics, "share", new JSONObject().put("to", "mail"));
            // KeyedValueForwarder puts the bare value under the key value, giving
            // score={value=12}.
            HookEngine.call(method("trackValue"), analytics, "score", 12);
            // IgnoredValueForwarder adds no event; the pair is checked afterwards as a PROVIDED
            // attribute.
            HookEngine.call(method("setUserProperty"), analytics, "plan", "pro");
            // Properties cached for this Analytics instance are merged with the call's own map,
            // and the expected event is named Analytics: Analytics={from=cache, x=1}.
            tracker.cachedProperties.put(analytics, new HashMap<>(Collections.singletonMap("from", "cache")));
            HookEngine.call(method("trackCached"), analytics, Collections.singletonMap("x", 1));
            // its field's name is a blank hidden string: the lookup fails and nothing is set
            HookEngine.call(method("setUserJson"), analytics, new Object());

            // The expected events come in call order, with the empty-name call and the
            // setUserProperty call absent.
            assertEquals("[purchase={level=3}, open={}, share={to=mail}, score={value=12}, Analytics={from=cache, x=1}]",
                    events(store).toString());
            assertEquals("pro", store.getAttribute(EventNames.PROVIDED, "plan"));
        }
    }
}
