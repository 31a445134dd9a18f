/*
 * Callback that calls a no-argument method on the intercepted call's first argument by reflection.
 * It tracks the JSONObject that method returns as a nested map under one attribute key. The event
 * name is fixed and is not taken from the call. Each reflection or JSON failure is logged as a
 * warning, and the event is then still tracked, possibly with no attributes.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ObjectJsonForwarder extends CallbackBase {
    final EventTracker tracker;
    final EventData source;

    /**
     * Holds the method name, attribute key, event name and warning texts, built once when the
     * class loads.
     */
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    // each character is XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        // Same XOR scheme, with the key chosen by i % 5; e.g. index 8 gives 8 % 5 = 3 and uses
        // 113.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    ObjectJsonForwarder(EventTracker tracker, EventData source) {
        this.tracker = tracker;
        this.source = source;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // A null argument tracks nothing at all, unlike a failed lookup below, which still tracks
        // the event.
        if (args[0] == null)
            return;
        Map attrs = new HashMap();
        if (args[0] != null) {
            try {
                // getDeclaredMethod finds only methods declared by the argument's own class, not
                // inherited ones, so a subclass instance raises NoSuchMethodException.
                Method m = args[0].getClass().getDeclaredMethod(lookupStrings[2]);

                // Lets a non-public method be called; without it invoke throws
                // IllegalAccessException.
                m.setAccessible(true);
                JSONObject json = (JSONObject) m.invoke(args[0]);
                // A null return leaves attrs empty; the JSON is nested as one map value, not
                // merged into the top level.
                if (json != null)
                    attrs.put(lookupStrings[1], JsonUtil.toMap(json));
            } catch (NoSuchMethodException e) {
                Logger.warn(EventTracker.TAG, lookupStrings[5], e);
            } catch (IllegalAccessException e) {
                Logger.warn(EventTracker.TAG, lookupStrings[4], e);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps an exception thrown by the called method itself.
                Logger.warn(EventTracker.TAG, lookupStrings[0], e);
            } catch (JSONException e) {
                Logger.warn(EventTracker.TAG, lookupStrings[3], e);
            }
        }
        tracker.dispatcher.track(lookupStrings[6], source, attrs);
    }
}
