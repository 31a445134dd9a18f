/*
 * Notifies each of the host's listeners with the host's event source.
 */
package com.apptimize;

class NotifyListenersTask extends TaggedRunnable {
    final ListenerOwner owner;

    NotifyListenersTask(ListenerOwner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The flag is read once before the loop; when it is nonzero, only the first listener is
        // notified.
        int abort = Core.flag;
        for (Listener listener : this.owner.host.getListeners()) {
            listener.notify(this.owner.host.eventSource);
            if (abort != 0) {
                break;
            }
        }
    }
}
