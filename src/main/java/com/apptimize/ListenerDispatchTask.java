package com.apptimize;

class ListenerDispatchTask extends TaggedRunnable {
    final ApptimizeStore manager;

    ListenerDispatchTask(ApptimizeStore manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        MainThread.post(ApptimizeStore.TAG, new ListenerNotifyTask(this));
    }
}
