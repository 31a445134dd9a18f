/*
 * Flushes the event batcher when run, but only if the settings read from env at that moment are
 * enabled; otherwise it does nothing.
 */
package com.apptimize;

final class PersisterFlushTask extends TaggedRunnable
{
    final EventBatcher batcher;
    final ApptimizeConfig env;
    
    PersisterFlushTask(final ApptimizeConfig env, final EventBatcher batcher) {
        this.env = env;
        this.batcher = batcher;
    }
    
    @Override
    public void run() {
        if (this.env.getSettings().isEnabled()) {
            this.batcher.flush();
        }
    }
}
