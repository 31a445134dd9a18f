package com.apptimize;

/** The start step that waits, at most the options' timeout, for the experiment metadata; reason tells why it may not come. */
class StartupTask extends TaggedRunnable {
    final ApptimizeOptions options;
    final Throwable reason;

    StartupTask(ApptimizeOptions options, Throwable reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        new MetadataWaitTask(this, Apptimize.environment.getTimer().now()).run();
    }
}
