/*
 * open creates an EventBatcher on the shared scheduler and close drops it; upload adds a built
 * entry through it. send reads every stored row of the entries table, posts all the row values as
 * one JSON array, and hands the rows with the connection the listener caught to UploadEntriesTask.
 * sendEvents deletes each posted row by id only on a 2xx status, so rows that weren't taken are
 * sent again next time. Access to the batcher is synchronized on this; the read, post and delete
 * run outside that lock.
 */
package com.apptimize;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EventUploader: built entries go through an EventBatcher into the database; a flush posts the
 * stored entries to the batch endpoint and deletes those the server took, the rest wait for the next one.
 */
class BatchUploader implements EventUploader {
    static final String TAG = BatchUploader.class.getSimpleName();
    private final DatabaseHelper db;
    private final ApptimizeConfig env;
    private final ConfigApiClient api;
    private final String endpoint;
    /**
     * Null until open and again after close; read and written only while holding this.
     */
    private EventBatcher batcher;

    BatchUploader(DatabaseHelper db, ApptimizeConfig env, ConfigApiClient api, String endpoint) {
        this.db = db;
        this.env = env;
        this.api = api;
        this.endpoint = endpoint;
    }

    @Override
    public synchronized void open() {
        if (batcher == null) {
            batcher = EventBatcher.create(db, env, ExecutorHolder.scheduler);
        }
    }

    @Override
    public synchronized boolean isOpen() {
        return batcher != null;
    }

    @Override
    public synchronized void close() {
        if (batcher != null) {
            // Scheduled flushing stops first, then the pending entries go to storage before the
            // batcher is dropped.
            batcher.stopFlushing();
            batcher.flush();
            batcher = null;
        }
    }

    /** Batches the built entry and sends what is stored; the listener gets the connection. */
    @Override
    public void upload(AbstractBuilder<?, ?> payloadBuilder, ConnectionListener urlConnectionListener) {
        // open creates the batcher if there isn't one yet.
        open();
        synchronized (this) {
            batcher.add(payloadBuilder.build());
        }
        // Sends everything stored, not just the entry added here.
        send(urlConnectionListener);
    }

    @Override
    public void write(String requestData) {
        ConfigChanges changes = db.open();
        try {
            List<JSONObject> entry = new ArrayList<>();
            // The raw request text is stored as the object {TAG: text}.
            entry.add(new JSONObject().put(TAG, requestData));
            changes.applyJson(entry);
            changes.commit();
        } catch (JSONException e) {
            Logger.warn(TAG, "entry not stored", e);
        } finally {
            // release runs whether or not the JSON step threw, ending the transaction.
            changes.release();
        }
    }

    @Override
    public void flush() {
        // A new listener whose connection reference starts empty.
        send(new ConnectionListener(api, new AtomicReference<HttpURLConnection>()));
    }

    private void send(ConnectionListener listener) {
        synchronized (this) {
            if (batcher != null) {
                // Moves batched entries into the table first, so the read below includes them.
                batcher.flush();
            }
        }
        List<JSONObject> entries = new ArrayList<>();
        JSONArray body = new JSONArray();
        // Rows come back in ascending id order.
        try (Cursor cursor = db.getReadableDatabase().query("entries", new String[]{"id", "value"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                JSONObject value = new JSONObject(cursor.getString(1));
                // Each record pairs the row id with its value, so sendEvents can delete exactly
                // these rows.
                entries.add(new JSONObject().put("id", cursor.getLong(0)).put("value", value));
                body.put(value);
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "stored entry unreadable", e);
        }
        if (entries.isEmpty()) {
            // Nothing stored: no request is made.
            return;
        }
        api.post(endpoint, body.toString(), listener);
        // Reads whatever connection the listener holds now; it is null unless onSuccess or
        // onFailure has set it.
        new UploadEntriesTask(this, entries, listener.result.get()).run();
    }

    /** Deletes the posted entries if the server took them. */
    @Override
    public void sendEvents(List<JSONObject> requests, HttpURLConnection connection) {
        try {
            // Integer division by 100 accepts any code from 200 to 299: 204 gives 2 and the rows
            // are deleted, 404 gives 4 and they stay.
            if (connection == null || connection.getResponseCode() / 100 != 2) {
                Logger.info(TAG, requests.size() + " entries kept for the next upload");
                return;
            }
        } catch (java.io.IOException e) {
            // If the status can't be read, every row is kept.
            return;
        }
        SQLiteDatabase database = db.getWritableDatabase();
        for (JSONObject request : requests) {
            // optLong gives 0 when a record has no id.
            database.delete("entries", "id = ?", new String[]{String.valueOf(request.optLong("id"))});
        }
    }
}
