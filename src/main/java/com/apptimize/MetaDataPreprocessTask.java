package com.apptimize;

final class MetaDataPreprocessTask extends TaggedRunnable {
    final PreprocessorChain val$preprocessors;
    final TaggedRunnable val$completionCallback;
    final SerializedAction val$metaData;
    MetaDataPreprocessTask(final PreprocessorChain preprocessors, final TaggedRunnable runnable, final SerializedAction metaData) {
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
        ((MetaDataPreprocessor) this.val$preprocessors.getPreprocessor()).process(this.val$metaData, ConfigManager.createListenerTask(this.val$metaData, this.val$preprocessors.getNext(), this.val$completionCallback));
    }
}
