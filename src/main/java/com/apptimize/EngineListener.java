/*
 * Forwards engine callbacks to the store. A state change goes to handleStateChange with the change
 * kind dropped, a refresh calls store.refresh with two empty maps, and results reach finishRefresh
 * along with the fallback flag.
 */
package com.apptimize;

import java.util.Collections;

/** Passes the engine's news to the store. */
class EngineListener implements StateObserver {
    final ApptimizeStore store;

    EngineListener(ApptimizeStore store) {
        this.store = store;
    }

    @Override
    public void onStateChanged(ExperimentSnapshot from, ExperimentSnapshot to, ChangeKind kind) {
        store.handleStateChange(from, to);
    }

    @Override
    public void onRefresh() {
        // Both maps are empty, so this refresh passes no values of its own.
        store.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    @Override
    public void onResults(boolean usingFallback, MetricsSnapshot results) {
        store.finishRefresh(usingFallback, results);
    }
}
