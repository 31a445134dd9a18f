/*
 * Captures a switch from one experiment snapshot to another, with its change kind. When run, it
 * posts to the main thread a ListenerNotifier that reads these fields back from this task.
 */
package com.apptimize;

class ProcessSwitchTask extends TaggedRunnable {
    final SnapshotManager configManager;
    final ExperimentSnapshot from;
    final ExperimentSnapshot to;
    final ChangeKind kind;

    ProcessSwitchTask(SnapshotManager configManager, ExperimentSnapshot from, ExperimentSnapshot to, ChangeKind kind) {
        this.configManager = configManager;
        this.from = from;
        this.to = to;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainThread.post(SnapshotManager.TAG, new ListenerNotifier(this));
    }
}
