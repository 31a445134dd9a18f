/*
 * Applies a new experiment configuration through SnapshotManager unless the active snapshot should
 * be kept. To apply it, the task sets the new source on the active store and processes the
 * configuration with the previous metrics, the forced variants and a filter state carrying this
 * version. It then requests a refresh and runs the optional completion callback, in that order.
 */
package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask extends TaggedRunnable
{
    final ExperimentConfig newMetaData;
    final int version;
    final TaggedRunnable completionCallback;
    final Context2 filterState;
    final MetricsSnapshot previousResultsV3;
    final ExperimentSource newMetaMetaData;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final SnapshotManager configManager;
    
    MetaDataUpdateTask(final SnapshotManager configManager, final int version, final ExperimentSource newMetaMetaData, final ExperimentConfig newMetaData, final MetricsSnapshot previousResultsV3, final Set variantsForced, final boolean variantsForcedShowHotfixes, final Context2 filterState, final TaggedRunnable completionCallback) {
        this.configManager = configManager;
        this.version = version;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }
    
    @Override
    public void run() {
        final ExperimentSource activeSnapshot = this.configManager.getActiveSnapshot();
        // The update is skipped only when an active snapshot exists, its version is above this
        // task's version, and its hash is non-null and equal to getLabelText(). For example,
        // active version 5 with task version 4 and a matching hash keeps the active snapshot,
        // while task version 5 would replace it.
        if (activeSnapshot == null || activeSnapshot.getAction().getVersion() <= this.version || activeSnapshot.getHash() == null || !CommonUtils.getLabelText().equals(activeSnapshot.getHash())) {
            // The steps run in this order: source, processing, refresh, callback; the callback
            // runs only after the other three return.
            this.configManager.activeStore.setSource(this.newMetaMetaData);
            this.configManager.processSnapshot(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.variantsForcedShowHotfixes, this.filterState.withVersion(this.version));
            this.configManager.requestRefresh();
            // Unlike in the other tasks, the callback may be null here, and it is not run at all
            // when the update is skipped.
            if (this.completionCallback != null) {
                this.completionCallback.run();
            }
        }
    }
}
