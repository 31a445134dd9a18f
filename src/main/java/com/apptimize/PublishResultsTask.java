/*
 * When run, posts to the main thread a ResultsNotifier that reads the captured results and manager
 * back from this task.
 */
package com.apptimize;

class PublishResultsTask extends TaggedRunnable {
    final SnapshotManager configManager;
    final MetricsSnapshot results;

    PublishResultsTask(SnapshotManager configManager, MetricsSnapshot results) {
        this.configManager = configManager;
        this.results = results;
    }

    @Override
    public void run() {
        MainThread.post(SnapshotManager.TAG, new ResultsNotifier(this));
    }
}
