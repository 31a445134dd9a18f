package com.apptimize;

class ListenerDispatchTask extends TaggedRunnable {
    final ExperimentManager manager;

    ListenerDispatchTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        MainThread.post(ExperimentManager.TAG, new ListenerNotifyTask(this));
    }
}
