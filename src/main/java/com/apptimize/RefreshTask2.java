package com.apptimize;

class RefreshTask2 extends TaggedRunnable {
    final StateStore store;

    RefreshTask2(StateStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        MainThread.post(StateStore.TAG, new ListenerDispatchTask2(this));
    }
}
