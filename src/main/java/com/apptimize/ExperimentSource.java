/*
 * Carries a parsed config action together with the environment key, user, app and OS versions,
 * enrolled test ids, hash, last sync time, session and device it belongs to. Every field is final;
 * withEnrolled and withSession return new instances that differ only in those fields. toJson and
 * fromJson convert it to and from stored JSON, with the action handled by SerializedAction, which
 * needs an AppSession to rebuild it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The stored config document with who and what it was fetched for; immutable, changed through with* copies. */
class ExperimentSource {
    private final String environmentKey;
    private final String userId;
    private final String userLabel;
    private final String appVersion;
    private final String osVersion;
    private final SerializedAction action;
    private final Set<Long> enrolledIds;
    private final String hash;
    private final Long lastSyncTime;
    private final String sessionId;
    private final String deviceId;

    ExperimentSource(String environmentKey, String userId, String userLabel, String appVersion, String osVersion, SerializedAction action, Set<Long> enrolledIds, String hash, boolean synced) {
        // The last sync time is set to the current wall-clock time only when synced is true and is
        // null otherwise; session and device ids start null and are set only through withSession.
        this(environmentKey, userId, userLabel, appVersion, osVersion, action, enrolledIds, hash, synced ? Long.valueOf(System.currentTimeMillis()) : null, null, null);
    }

    private ExperimentSource(String environmentKey, String userId, String userLabel, String appVersion, String osVersion, SerializedAction action, Set<Long> enrolledIds, String hash, Long lastSyncTime, String sessionId, String deviceId) {
        this.environmentKey = environmentKey;
        this.userId = userId;
        this.userLabel = userLabel;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.action = action;
        // A null set becomes empty; otherwise the ids are copied and wrapped read-only, so later
        // changes to the caller's set have no effect.
        this.enrolledIds = enrolledIds == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<>(enrolledIds));
        this.hash = hash;
        this.lastSyncTime = lastSyncTime;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
    }

    SerializedAction getAction() {
        return action;
    }

    String getHash() {
        return hash;
    }

    String getUserId() {
        return userId;
    }

    String getUserLabel() {
        return userLabel;
    }

    Set<Long> getEnrolledIds() {
        // Returns a mutable copy, so callers can edit it without touching this source.
        return new HashSet<>(enrolledIds);
    }

    Long getLastSyncTime() {
        return lastSyncTime;
    }

    ExperimentSource withEnrolled(Set<Long> ids) {
        // Keeps this instance's sync time, session and device; only the enrolled ids change.
        return new ExperimentSource(environmentKey, userId, userLabel, appVersion, osVersion, action, ids, hash, lastSyncTime, sessionId, deviceId);
    }

    ExperimentSource withSession(String sessionId, String deviceId) {
        return new ExperimentSource(environmentKey, userId, userLabel, appVersion, osVersion, action, enrolledIds, hash, lastSyncTime, sessionId, deviceId);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Null fields are left out, because org.json's put with a null value removes the key, and
        // fromJson reads them back as null. action must be non-null, or its toJson call throws
        // NullPointerException.
        json.put("environmentKey", environmentKey);
        json.put("userId", userId);
        json.put("userLabel", userLabel);
        json.put("appVersion", appVersion);
        json.put("osVersion", osVersion);
        json.put("action", action.toJson());
        json.put("enrolledIds", new JSONArray(enrolledIds));
        json.put("hash", hash);
        json.put("lastSyncTime", lastSyncTime);
        json.put("sessionId", sessionId);
        json.put("deviceId", deviceId);
        return json;
    }

    static ExperimentSource fromJson(JSONObject json, AppSession session) throws JSONException, ReportingException {
        Set<Long> ids = new HashSet<>();
        JSONArray array = json.optJSONArray("enrolledIds");
        // A missing enrolledIds array gives an empty set; each element must be a number or a
        // numeric string, or getLong throws.
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        // An absent lastSyncTime reads back as null, which matches toJson leaving a null time out.
        Long lastSync = json.has("lastSyncTime") ? Long.valueOf(json.getLong("lastSyncTime")) : null;
        // The action key is required: getJSONObject throws JSONException when it is missing.
        return new ExperimentSource(json.optString("environmentKey", null), json.optString("userId", null), json.optString("userLabel", null),
                json.optString("appVersion", null), json.optString("osVersion", null), SerializedAction.parse(json.getJSONObject("action"), session),
                ids, json.optString("hash", null), lastSync, json.optString("sessionId", null), json.optString("deviceId", null));
    }
}
