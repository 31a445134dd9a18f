/*
 * Callback that reads a private JSONObject field from the intercepted call's first argument by
 * reflection and turns it into property updates under PropertyKind.PROPERTIESKEY. The keys present
 * in that object decide what happens. It may track a set of properties, track properties whose
 * values are all cleared to null, and flush pending properties, in that order. Reflection and JSON
 * failures are logged as warnings and end processing without rethrowing.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class FieldJsonHandler extends CallbackBase {
    final EventTracker tracker;

    /**
     * Holds the field name, JSON keys and warning texts that invoke uses, built once when the
     * class loads; the index at each call site picks the entry.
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
            decode(""),
            decode(""),
            decode("")
        };
    }

    // each character is XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        // decode works on a copy of the characters, so its argument is unchanged, and interning
        // lets equal results share one instance.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 10;
                    break;
            }
            // The key is chosen by i % 5; e.g. index 7 gives 7 % 5 = 2 and uses 73.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    FieldJsonHandler(EventTracker tracker) {
        this.tracker = tracker;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        boolean earlyExit = EventTracker.earlyExit;
        try {
            // A null first argument is ignored, and nothing is tracked or flushed.
            if (args[0] == null)
                return;
            Field f = args[0].getClass().getDeclaredField(lookupStrings[5]);
            // setAccessible lets the private field be read; without it f.get throws
            // IllegalAccessException, which is logged below.
            f.setAccessible(true);
            JSONObject data = (JSONObject) f.get(args[0]);
            if (data.has(lookupStrings[4])) {
                // The nested JSONObject becomes a map, and only entries with String keys are kept
                // before tracking.
                Map attrs = CommonUtils.filterByKeyType(JsonUtil.toMap(data.getJSONObject(lookupStrings[3])), String.class);

                tracker.dispatcher.track(PropertyKind.PROPERTIESKEY, attrs);
            }
            if (data.has(lookupStrings[1])) {
                Map attrs = CommonUtils.filterByKeyType(JsonUtil.toMap(data.getJSONObject(lookupStrings[6])), String.class);
                for (String key : (Set<String>) attrs.keySet()) {
                    // Each key stays but its value is set to null, so the dispatcher gets the same
                    // keys with no values.
                    attrs.put(key, null);
                    if (earlyExit)
                        break;
                }
                tracker.dispatcher.track(PropertyKind.PROPERTIESKEY, attrs);
            }
            if (data.has(lookupStrings[0])) {
                // The flush comes last, after both track calls of this invocation.
                tracker.dispatcher.flush(PropertyKind.PROPERTIESKEY);
            }
        } catch (NoSuchFieldException e) {
            Logger.warn(EventTracker.TAG, lookupStrings[8], e);
        } catch (IllegalAccessException e) {
            Logger.warn(EventTracker.TAG, lookupStrings[7], e);
        } catch (JSONException e) {
            Logger.warn(EventTracker.TAG, lookupStrings[2], e);
        }
    }
}
