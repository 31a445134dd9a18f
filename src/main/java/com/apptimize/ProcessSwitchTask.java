package com.apptimize;

class ProcessSwitchTask extends TaggedRunnable {
    final SnapshotManager store;
    final ExperimentSnapshot from;
    final ExperimentSnapshot to;
    final ChangeKind onOtherProcess;

    ProcessSwitchTask(SnapshotManager store, ExperimentSnapshot from, ExperimentSnapshot to, ChangeKind onOtherProcess) {
        this.store = store;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        MainThread.post(SnapshotManager.TAG, new ListenerNotifier(this));
    }
}
