/*
 * Queues result entries for upload. Each entry is a map with a type, a millisecond time and the
 * user id set at that moment. View events that arrive while the app is inactive wait in a separate
 * queue, and activate moves them to pending. The uploader takes a snapshot with getPending.
 * onUploaded drops the entries in that snapshot once the server answers with a 2xx status, and
 * restore puts entries back at the front. After shutdown, new entries are built but never kept.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Collects the result entries (enrollments, events, view events) waiting to be uploaded. */
class ResultsTracker {
    private static final String TAG = ResultsTracker.class.getSimpleName();
    private final List<Map<String, Object>> pending = new ArrayList<>();
    private final List<AttributeSet> queued = new ArrayList<>();
    private String userId;
    private boolean active;
    private boolean shutdown;

    /** The app came to the foreground: the queued view events become pending. */
    synchronized void activate() {
        active = true;
        // The queued events become pending in their arrival order, then the queue is emptied so
        // none is tracked twice.
        track(new ArrayList<>(queued));
        queued.clear();
    }

    synchronized void deactivate() {
        active = false;
    }

    synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    synchronized List<Map<String, Object>> getPending() {
        return new ArrayList<>(pending);
    }

    synchronized void restore(List<Map<String, Object>> entries) {
        // Inserting at index 0 keeps restored entries ahead of any added since, so upload order
        // holds.
        pending.addAll(0, entries);
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    synchronized void reportEnrollments(int timestampSeconds, Set<Long> ids, List<EnrollmentSummary> enrollments) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (EnrollmentSummary e : enrollments) {
            list.add(e.toMap());
        }
        Map<String, Object> entry = entry("enrollments");
        entry.put("ids", new ArrayList<>(ids));
        entry.put("enrollments", list);
        // A negative timestamp, which the two-argument overload always passes as -1, leaves
        // configTime out of the entry.
        if (timestampSeconds >= 0) {
            entry.put("configTime", timestampSeconds);
        }
        add(entry);
    }

    void reportEnrollments(Set<Long> ids, List<EnrollmentSummary> enrollments) {
        reportEnrollments(-1, ids, enrollments);
    }

    /** Reports the enrollments behind the given assignments. */
    void track(Set<Long> ids, List<Event> assignments) {
        List<EnrollmentSummary> list = new ArrayList<>();
        for (Event e : assignments) {
            // Null assignments are skipped; an empty input still produces an enrollments entry
            // with an empty list.
            if (e != null) {
                list.add(new EnrollmentSummary(e.getTestId(), e.getCycle(), e.getVariantIndex()));
            }
        }
        reportEnrollments(ids, list);
    }

    synchronized void addEnrollment(EnrollmentSummary enrollment) {
        Map<String, Object> entry = entry("enrollment");
        entry.putAll(enrollment.toMap());
        add(entry);
    }

    synchronized void track(List<AttributeSet> events) {
        for (AttributeSet event : events) {
            Map<String, Object> entry = entry("view");
            // One view entry per event, with its attributes stored as a JSON string.
            entry.put("attributes", event.toJSONObject().toString());
            add(entry);
        }
    }

    /** Keeps view events until the app is next in the foreground. */
    synchronized void queue(List<AttributeSet> events) {
        if (active) {
            track(events);
        } else {
            queued.addAll(events);
        }
    }

    synchronized void trackEvent(String name, EventData type, Map<String, Object> properties) {
        Map<String, Object> entry = entry("event");
        entry.put("name", name);
        entry.put("kind", type.name());
        // The properties map is copied, so later changes by the caller don't alter the pending
        // entry; null becomes an empty map.
        entry.put("properties", properties == null ? new HashMap<String, Object>() : new HashMap<>(properties));
        add(entry);
    }

    synchronized void logEvent(String name, Map<String, Object> properties) {
        Map<String, Object> entry = entry("log");
        entry.put("name", name);
        entry.put("properties", properties == null ? new HashMap<String, Object>() : new HashMap<>(properties));
        add(entry);
    }

    /** Drops the uploaded entries once the server accepted them. */
    void onUploaded(List<?> entries, HttpURLConnection connection) {
        try {
            int code = connection.getResponseCode();
            // Integer division maps any 200–299 status to 2, for example 204 / 100 = 2, while 304
            // gives 3 and keeps the entries.
            if (code / 100 == 2) {
                synchronized (this) {
                    // Only entries equal to the uploaded ones are removed, so entries added after
                    // the snapshot was taken stay pending.
                    pending.removeAll(entries);
                }
            } else {
                Logger.warn(TAG, "upload rejected: " + code);
            }
        } catch (IOException e) {
            // If the response code can't be read, every entry stays pending for a later upload.
            Logger.warn(TAG, "upload failed", e);
        }
    }

    synchronized void shutdown() {
        shutdown = true;
    }

    /**
     * Called only from synchronized methods, so userId is read under the tracker's lock.
     */
    private Map<String, Object> entry(String type) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        entry.put("time", System.currentTimeMillis());
        if (userId != null) {
            entry.put("userId", userId);
        }
        return entry;
    }

    private void add(Map<String, Object> entry) {
        // Once shutdown is set, the entry is dropped here.
        if (!shutdown) {
            pending.add(entry);
        }
    }
}
