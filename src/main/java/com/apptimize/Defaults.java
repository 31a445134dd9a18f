/*
 * Holds the parameters a config sets and moves them to and from JSON. fromJson leaves each absent
 * member null. toJson leaves out every null member, because org.json drops keys put with null. A
 * config that omits a field therefore round-trips without gaining one.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** SDK parameters a config sets: ids, expiry, key lists, tags, events and string properties (URL templates among them). */
public class Defaults {
    /**
     * DEFAULT has null ids and times, but empty immutable lists and an empty map, so code reading
     * DEFAULT can iterate without null checks.
     */
    public static final Defaults DEFAULT = new Defaults(null, null, null, null, Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String, String>emptyMap());
    /**
     * The same instance as DEFAULT, not a copy.
     */
    public static final Defaults DEFAULT_SOURCE = DEFAULT;

    public final Long userId;
    public final Long deviceId;
    public final Long expiry;
    public final Long lastSeen;
    public final List<String> includeKeys;
    public final List<String> excludeKeys;
    public final List<String> tags;
    public final List<String> events;
    public final Map<String, String> properties;

    /**
     * The constructor stores the references it is given, so lists and maps passed in stay shared
     * with the caller.
     */
    public Defaults(Long userId, Long deviceId, Long expiry, Long lastSeen, List<String> includeKeys, List<String> excludeKeys,
            List<String> tags, List<String> events, Map<String, String> properties) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.expiry = expiry;
        this.lastSeen = lastSeen;
        this.includeKeys = includeKeys;
        this.excludeKeys = excludeKeys;
        this.tags = tags;
        this.events = events;
        this.properties = properties;
    }

    /**
     * Gives the whole properties map, every string property and not only URL templates, or an
     * empty map when none was set.
     */
    Map<String, String> getUrlTemplates() {
        return properties != null ? properties : Collections.<String, String>emptyMap();
    }

    // Absent entries stay null so that merging keeps earlier values
    static Defaults fromJson(JSONObject json) throws JSONException {
        Map<String, String> props = null;
        JSONObject object = json.optJSONObject("properties");
        if (object != null) {
            props = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is read with getString, so the map holds strings only.
                props.put(key, object.getString(key));
            }
        }
        // For example, {"userId":5,"tags":["a"]} gives userId 5 and tags ["a"]. deviceId, expiry
        // and lastSeen are null, the other three lists are null, and properties is null because
        // there is no properties object.
        return new Defaults(optLong(json, "userId"), optLong(json, "deviceId"), optLong(json, "expiry"), optLong(json, "lastSeen"),
                list(json, "includeKeys"), list(json, "excludeKeys"), list(json, "tags"), list(json, "events"), props);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // In org.json, put with a null value removes the key, so null ids and times are left out
        // rather than written as JSON null.
        json.put("userId", userId).put("deviceId", deviceId).put("expiry", expiry).put("lastSeen", lastSeen);
        json.putOpt("includeKeys", includeKeys == null ? null : new JSONArray(includeKeys));
        json.putOpt("excludeKeys", excludeKeys == null ? null : new JSONArray(excludeKeys));
        json.putOpt("tags", tags == null ? null : new JSONArray(tags));
        json.putOpt("events", events == null ? null : new JSONArray(events));
        json.putOpt("properties", properties == null ? null : new JSONObject(properties));
        return json;
    }

    private static Long optLong(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so both give null. getLong
        // throws JSONException when the value cannot be read as a number.
        return json.isNull(key) ? null : Long.valueOf(json.getLong(key));
    }

    private static List<String> list(JSONObject json, String key) throws JSONException {
        // optJSONArray gives null when the key is missing or holds something other than an array,
        // so a wrong type reads as absent instead of throwing.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        // Lists read from JSON cannot be changed by whoever holds the Defaults.
        return Collections.unmodifiableList(list);
    }
}
