/*
 * Applies a metrics snapshot to the store and then runs a completion callback, packaged as a
 * TaggedRunnable to run later.
 */
package com.apptimize;

class AttributesUpdateTask extends TaggedRunnable
{
    final ApptimizeStore store;
    final boolean needAttributesUpdateEntry;
    final MetricsSnapshot resultsV3;
    final TaggedRunnable completionCallback;
    
    AttributesUpdateTask(final ApptimizeStore store, final boolean needAttributesUpdateEntry, final MetricsSnapshot resultsV3, final TaggedRunnable completionCallback) {
        this.store = store;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }
    
    @Override
    public void run() {
        // Results are applied before the callback runs, so the callback sees the updated store; if
        // applyNewResults throws, the callback is skipped.
        this.store.applyNewResults(this.needAttributesUpdateEntry, this.resultsV3);
        this.completionCallback.run();
    }
}
