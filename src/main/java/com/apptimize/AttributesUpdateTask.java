package com.apptimize;

class AttributesUpdateTask extends TaggedRunnable
{
    final ApptimizeStore store;
    final boolean val$needAttributesUpdateEntry;
    final MetricsSnapshot val$resultsV3;
    final TaggedRunnable val$completionCallback;
    
    AttributesUpdateTask(final ApptimizeStore store, final boolean val$needAttributesUpdateEntry, final MetricsSnapshot val$resultsV3, final TaggedRunnable val$completionCallback) {
        this.store = store;
        this.val$needAttributesUpdateEntry = val$needAttributesUpdateEntry;
        this.val$resultsV3 = val$resultsV3;
        this.val$completionCallback = val$completionCallback;
    }
    
    @Override
    public void run() {
        this.store.applyNewResults(this.val$needAttributesUpdateEntry, this.val$resultsV3);
        this.val$completionCallback.run();
    }
}
