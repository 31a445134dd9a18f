/*
 * Calls the watcher delegate's onEnabled only if settings are enabled at the moment of running and
 * a delegate is set. Otherwise it does nothing.
 */
package com.apptimize;

class EnvironmentTask extends TaggedRunnable {
    final ApptimizeConfig env;
    final EnvironmentWatcher watcher;

    EnvironmentTask(final EnvironmentWatcher watcher, final ApptimizeConfig env) {
        this.watcher = watcher;
        this.env = env;
    }

    @Override
    public void run() {
        if (!this.env.getSettings().isEnabled()) {
            return;
        }
        if (this.watcher.delegate != null) {
            this.watcher.delegate.onEnabled();
        }
    }
}
