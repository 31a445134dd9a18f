package com.apptimize;

class PublishResultsTask extends TaggedRunnable {
    final SnapshotManager store;
    final MetricsSnapshot newResultsV3;

    PublishResultsTask(SnapshotManager store, MetricsSnapshot newResultsV3) {
        this.store = store;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        MainThread.post(SnapshotManager.TAG, new ResultsNotifier(this));
    }
}
