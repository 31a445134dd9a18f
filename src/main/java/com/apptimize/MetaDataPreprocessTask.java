package com.apptimize;

final class MetaDataPreprocessTask extends TaggedRunnable {
    final ListenerGroup val$preprocessors;
    final TaggedRunnable val$completionCallback;
    final SerializedAction val$metaData;
    MetaDataPreprocessTask(final ListenerGroup preprocessors, final TaggedRunnable runnable, final SerializedAction metaData) {
        this.val$preprocessors = preprocessors;
        this.val$completionCallback = runnable;
        this.val$metaData = metaData;
    }

    @Override
    public void run() {
        if (this.val$preprocessors == null) {
            this.val$completionCallback.run();
            if (Build2.flag == 0) {
                return;
            }
        }
        ((Listener) this.val$preprocessors.getProcessor()).process(this.val$metaData, SnapshotManager.createListenerTask(this.val$metaData, this.val$preprocessors.getChain(), this.val$completionCallback));
    }
}
