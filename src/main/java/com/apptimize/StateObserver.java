package com.apptimize;

/** Told by SnapshotManager, on the main thread, about snapshot changes, refresh requests and new results. */
interface StateObserver {
    void onStateChanged(ExperimentSnapshot from, ExperimentSnapshot to, ChangeKind kind);

    void onRefresh();

    void onResults(boolean usingFallback, MetricsSnapshot results);
}
