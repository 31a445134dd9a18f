/*
 * Forwards one activity to the host's onActivityInit callback when run, so that call can wait in a
 * queue as a task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityInitTask extends TaggedRunnable {
    final Activity activity;
    final Host host;

    ActivityInitTask(Host host, Activity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.host.onActivityInit(this.activity);
    }
}
