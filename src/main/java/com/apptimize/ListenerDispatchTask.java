/*
 * Moves work to the main thread by posting a ListenerNotifyTask that reads the store's listeners
 * through this task.
 */
package com.apptimize;

class ListenerDispatchTask extends TaggedRunnable {
    final ApptimizeStore store;

    ListenerDispatchTask(ApptimizeStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        MainThread.post(ApptimizeStore.TAG, new ListenerNotifyTask(this));
    }
}
