/*
 * Sends metadata through a chain of preprocessors. The first processor receives the data and a
 * task that SnapshotManager.createListenerTask builds from the data, the remaining chain and the
 * completion callback.
 */
package com.apptimize;

final class MetaDataPreprocessTask extends TaggedRunnable {
    final ListenerGroup preprocessors;
    final TaggedRunnable completionCallback;
    final SerializedAction metaData;
    MetaDataPreprocessTask(final ListenerGroup preprocessors, final TaggedRunnable completionCallback, final SerializedAction metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // With no preprocessors, the completion callback runs at once instead of any processing.
        if (this.preprocessors == null) {
            this.completionCallback.run();
            if (Build2.flag == 0) {
                return;
            }
        }
        this.preprocessors.getProcessor().process(this.metaData, SnapshotManager.createListenerTask(this.metaData, this.preprocessors.getChain(), this.completionCallback));
    }
}
