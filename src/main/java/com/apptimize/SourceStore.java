/*
 * Loads the source lazily from storage on the first getSource, caches it, and writes each new
 * source back. Every method locks the store, so loading, replacing and resetting do not
 * interleave.
 */
package com.apptimize;

import org.json.JSONObject;

/** Keeps the current ExperimentSource in memory and in its storage; a local store (editor pushes) also drops its stored copy on reset. */
class SourceStore {
    private final StorageProvider storage;
    private final AppSession session;
    private final boolean local;
    private ExperimentSource source;
    private boolean loaded;

    SourceStore(StorageProvider storage, AppSession session, boolean local) {
        this.storage = storage;
        this.session = session;
        this.local = local;
    }

    synchronized ExperimentSource getSource() {
        // loaded is set before parsing, so an unreadable document is tried once. After that
        // getSource returns null until setSource or reset.
        if (!loaded) {
            loaded = true;
            JSONObject json = storage.load();
            try {
                source = json == null ? null : ExperimentSource.fromJson(json, session);
            } catch (Exception e) {
                Logger.warn(SnapshotManager.TAG, "stored experiment source unreadable", e);
            }
        }
        return source;
    }

    synchronized void setSource(ExperimentSource source) {
        this.source = source;
        loaded = true;
        persist();
    }

    synchronized void reset() {
        source = null;
        // Clearing loaded makes the next getSource read storage again, so a non-local store can
        // get its old source back from the file.
        loaded = false;
        if (local) {
            storage.clear();
        }
    }

    synchronized void persist() {
        // A null source is not written, so the stored copy stays as it was.
        if (source == null) {
            return;
        }
        try {
            storage.save(source.toJson());
        } catch (Exception e) {
            // Exceptions here, such as one from toJson, are logged and the in-memory source is
            // kept.
            Logger.warn(SnapshotManager.TAG, "cannot store experiment source", e);
        }
    }
}
