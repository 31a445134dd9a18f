package com.apptimize;

class PublishResultsTask extends TaggedRunnable {
    final StateStore store;
    final ResultsV3 newResultsV3;

    PublishResultsTask(StateStore store, ResultsV3 newResultsV3) {
        this.store = store;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        MainThread.post(StateStore.TAG, new ResultsNotifier(this));
    }
}
