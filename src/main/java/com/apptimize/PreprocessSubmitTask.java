/*
 * Hands the metadata to the group's processor, together with a listener task that
 * SnapshotManager.createListenerTask builds from the group's chain and the completion callback.
 */
package com.apptimize;

final class PreprocessSubmitTask extends TaggedRunnable {
    final ListenerGroup preprocessors;
    final SerializedAction metaData;
    final TaggedRunnable completionCallback;

    PreprocessSubmitTask(ListenerGroup preprocessors, TaggedRunnable completionCallback, SerializedAction metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // With no preprocessors, the completion callback runs at once, and the method returns
        // while FlowFlag.value is zero.
        if (preprocessors == null) {
            completionCallback.run();
            if (FlowFlag.value == 0) {
                return;
            }
        }
        preprocessors.getProcessor().process(metaData, SnapshotManager.createListenerTask(metaData, preprocessors.getChain(), completionCallback));
    }
}
