/*
 * Defers one call to ApptimizeStore.processAssignment; the config, URL hash, etag and force flag
 * are captured at construction and passed unchanged when the task runs.
 */
package com.apptimize;

class ConditionalFetchTask extends TaggedRunnable {
    final ApptimizeStore store;
    final ExperimentConfig metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    ConditionalFetchTask(ApptimizeStore store, ExperimentConfig metaData, String urlHash, String etag, boolean force) {
        this.store = store;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        store.processAssignment(metaData, urlHash, etag, force);
    }
}
