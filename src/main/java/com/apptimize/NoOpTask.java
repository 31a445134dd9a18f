/*
 * A TaggedRunnable whose run does nothing; it only holds a reference to a store.
 */
package com.apptimize;

class NoOpTask extends TaggedRunnable
{
    final ApptimizeStore store;
    
    NoOpTask(final ApptimizeStore store) {
        this.store = store;
    }
    
    @Override
    public void run() {
    }
}
