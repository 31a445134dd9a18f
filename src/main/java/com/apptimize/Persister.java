/*
 * Saves the pending results and the metrics time of an attached ApptimizeStore as one JSON object
 * through StorageProvider, and posts results to the endpoint. attach binds the store and restores
 * what was saved; upload and onBackground use that store. markDirty folds changes into one save
 * two seconds later, onBackground saves and then sends on a background executor, and shutdown
 * cancels a waiting save. upload builds the request body from a metrics snapshot and returns the
 * connection only on a 2xx response.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Saves the store's pending results to storage when they change and uploads them to the results server. */
class Persister {
    private static final String TAG = Persister.class.getSimpleName();
    private final StorageProvider storage;
    private final ConfigApiClient api;
    private final String endpoint;
    private ApptimizeStore store;
    private Future<?> scheduledSave;
    private boolean shutdown;

    Persister(StorageProvider storage, ConfigApiClient api, String endpoint) {
        this.storage = storage;
        this.api = api;
        this.endpoint = endpoint;
    }

    /** Binds the store and gives its trackers back what was saved last time. */
    void attach(ApptimizeStore store) {
        this.store = store;
        JSONObject saved = storage.load();
        if (saved == null) {
            return;
        }
        try {
            List<Map<String, Object>> entries = new ArrayList<>();
            // getJSONArray throws when "results" is absent, so such a saved object is only logged,
            // and neither results nor persisted time are restored.
            JSONArray array = saved.getJSONArray("results");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Map<String, Object> entry = new HashMap<>();
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values stay in org.json form, so nested objects remain JSONObject or
                    // JSONArray rather than Map or List.
                    entry.put(key, o.get(key));
                }
                entries.add(entry);
            }
            store.resultsTracker.restore(entries);
            // optLong gives 0 when no time was saved; markPersisted keeps the larger value, so
            // this cannot lower it.
            store.metricsTracker.markPersisted(saved.optLong("time"));
        } catch (JSONException e) {
            Logger.warn(TAG, "saved results unreadable", e);
        }
    }

    /** Saves soon, once for all changes made meanwhile. */
    synchronized void markDirty() {
        // A non-null scheduledSave means a save is already waiting, and any change made within the
        // two seconds is included in that save.
        if (shutdown || scheduledSave != null) {
            return;
        }
        scheduledSave = ExecutorHolder.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (Persister.this) {
                    // The handle is cleared before persisting, so a change made during the save
                    // schedules a new save instead of being dropped.
                    scheduledSave = null;
                }
                persist();
            }
        }, 2, TimeUnit.SECONDS);
    }

    void persist() {
        // Reads the field once, so the whole save works on one store; before attach there is
        // nothing to save.
        ApptimizeStore owner = store;
        if (owner == null) {
            return;
        }
        MetricsSnapshot metrics = owner.metricsTracker.snapshot();
        JSONObject json = new JSONObject();
        try {
            // The saved time is the snapshot's last update time. It counts as persisted only after
            // storage.save reports success.
            json.put("time", metrics.getTime());
            json.put("results", toJson(owner.resultsTracker.getPending()));
        } catch (JSONException e) {
            Logger.warn(TAG, "cannot save results", e);
            return;
        }
        if (storage.save(json)) {
            owner.metricsTracker.markPersisted(metrics.getTime());
        }
    }

    /** The app went to the background: save now and upload what is pending. */
    void onBackground() {
        ExecutorHolder.backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Saving first puts the results on disk before sendPendingData tries to deliver
                // them.
                persist();
                if (store != null) {
                    store.sendPendingData();
                }
            }
        });
    }

    synchronized void shutdown() {
        shutdown = true;
        if (scheduledSave != null) {
            // cancel(false) does not interrupt a save that is already running.
            scheduledSave.cancel(false);
            scheduledSave = null;
        }
    }

    /** Posts the results as JSON; the connection if the server took them, else null. */
    HttpURLConnection upload(List<String> eventNames, ExperimentSource source, MetricsSnapshot metrics, Map<String, Object> predefined,
            Map<String, Object> custom, long persistedTime, List<?> results, ExperimentSnapshot state) {
        try {
            JSONObject metricsJson = new JSONObject();
            for (ResultRecord r : metrics.getRecordsById().values()) {
                // Metrics of running tests are keyed by test id written as a string; records of
                // tests no longer running go into a separate array.
                metricsJson.put(String.valueOf(r.testId), new JSONObject(r.values));
            }
            JSONArray ended = new JSONArray();
            for (ResultRecord r : metrics.getRecords()) {
                ended.put(new JSONObject().put("testId", r.testId).put("values", new JSONObject(r.values)));
            }
            // enrolled becomes an empty array when there is no experiment state; store must
            // already be attached for getUserId.
            JSONObject body = new JSONObject()
                    .put("names", new JSONArray(eventNames))
                    .put("userId", store.getUserId())
                    .put("hash", source.getHash())
                    .put("enrolled", new JSONArray(state != null ? state.getIds() : new ArrayList<Long>()))
                    .put("metrics", metricsJson)
                    .put("endedMetrics", ended)
                    .put("predefined", new JSONObject(predefined))
                    .put("custom", new JSONObject(custom))
                    .put("persistedTime", persistedTime)
                    .put("results", toJson(results));
            ConnectionListener listener = new ConnectionListener(api, new AtomicReference<HttpURLConnection>());
            api.post(endpoint, body.toString(), listener);
            // The connection comes back through the listener's AtomicReference; if none was set,
            // the method returns null.
            HttpURLConnection connection = listener.result.get();
            // Integer division accepts any 2xx status: 204 / 100 is 2, while 302 / 100 is 3 and
            // leads to null.
            if (connection != null && connection.getResponseCode() / 100 == 2) {
                return connection;
            }
        } catch (IOException | JSONException e) {
            // Both a failed response read and a JSON error are logged and give null, like a
            // non-2xx response.
            Logger.warn(TAG, "upload failed", e);
        }
        return null;
    }

    private static JSONArray toJson(List<?> entries) {
        JSONArray array = new JSONArray();
        for (Object entry : entries) {
            // Map entries become JSON objects; any other entry, such as a JSONObject or a string,
            // goes in as it is.
            array.put(entry instanceof Map ? new JSONObject((Map<?, ?>) entry) : entry);
        }
        return array;
    }
}
