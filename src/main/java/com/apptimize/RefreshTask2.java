/*
 * When run, posts a ListenerDispatchTask2 built from this task to the main thread under
 * SnapshotManager.TAG.
 */
package com.apptimize;

class RefreshTask2 extends TaggedRunnable {
    final SnapshotManager configManager;

    RefreshTask2(SnapshotManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public void run() {
        MainThread.post(SnapshotManager.TAG, new ListenerDispatchTask2(this));
    }
}
