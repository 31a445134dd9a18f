/*
 * Reports one activity to a lifecycle-callbacks wrapper when run: first as created, then as
 * resumed, in that order.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

class ActivityCreatedTask extends TaggedRunnable {

    final Application.ActivityLifecycleCallbacks wrapper;
    final Activity activity;
    final LifecycleHost host;

    ActivityCreatedTask(LifecycleHost host, Application.ActivityLifecycleCallbacks wrapper, Activity activity) {
        this.host = host;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Passes null as the saved-instance-state bundle, so the wrapper sees a creation with no
        // restored state.
        this.wrapper.onActivityCreated(this.activity, null);
        this.wrapper.onActivityResumed(this.activity);
    }
}
