package com.apptimize;

class ConditionalFetchTask extends TaggedRunnable {
    final ApptimizeStore manager;
    final ExperimentConfig metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    ConditionalFetchTask(ApptimizeStore manager, ExperimentConfig metaData, String urlHash, String etag, boolean force) {
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        manager.processAssignment(metaData, urlHash, etag, force);
    }
}
