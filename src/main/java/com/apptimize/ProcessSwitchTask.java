package com.apptimize;

class ProcessSwitchTask extends TaggedRunnable {
    final StateStore store;
    final ExperimentSnapshot from;
    final ExperimentSnapshot to;
    final OtherProcessCallback onOtherProcess;

    ProcessSwitchTask(StateStore store, ExperimentSnapshot from, ExperimentSnapshot to, OtherProcessCallback onOtherProcess) {
        this.store = store;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        MainThread.post(StateStore.TAG, new ListenerNotifier(this));
    }
}
