package com.apptimize;

class RefreshTask2 extends TaggedRunnable {
    final SnapshotManager store;

    RefreshTask2(SnapshotManager store) {
        this.store = store;
    }

    @Override
    public void run() {
        MainThread.post(SnapshotManager.TAG, new ListenerDispatchTask2(this));
    }
}
