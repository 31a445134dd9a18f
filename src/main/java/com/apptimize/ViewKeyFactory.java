package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Builds the keys (AttributeSets) that identify views and fragments, and normalizes parsed ones. */
final class ViewKeyFactory {
    private ViewKeyFactory() {
    }

    static AttributeSet create(String type, Class<?> cls, Object tag, Integer index) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("class", cls.getName());
        if (tag != null) {
            map.put("tag", tag);
        }
        if (index != null) {
            map.put("index", index);
        }
        return new AttributeSet(map);
    }

    static AttributeSet create(Class<?> cls, String type, int index) {
        return create(type, cls, null, index);
    }

    /** Drops JSON nulls and turns whole numbers into Integers, as create makes them. */
    static void normalize(Map<String, Object> attributes) {
        for (Iterator<Map.Entry<String, Object>> it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> e = it.next();
            Object v = e.getValue();
            if (v == null || v == JSONObject.NULL) {
                it.remove();
            } else if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).intValue()) {
                e.setValue(((Number) v).intValue());
            }
        }
    }
}
