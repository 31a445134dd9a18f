package com.apptimize;

class EnvironmentTask extends TaggedRunnable {
    final ApptimizeConfig env;
    final EnvironmentWatcher outer;

    EnvironmentTask(final EnvironmentWatcher outer, final ApptimizeConfig env) {
        this.outer = outer;
        this.env = env;
    }

    @Override
    public void run() {
        if (!this.env.getSettings().isEnabled()) {
            return;
        }
        if (this.outer.delegate != null) {
            this.outer.delegate.onEnabled();
        }
    }
}
