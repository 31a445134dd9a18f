/*
 * Refreshes a single adapter-view node when run, so the refresh can be posted to a queue instead
 * of called directly.
 */
package com.apptimize;

class AdapterViewTask extends TaggedRunnable {
    final AdapterViewNode node;
    final AdapterViewBinder binder;

    AdapterViewTask(AdapterViewBinder binder, AdapterViewNode node) {
        this.binder = binder;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
