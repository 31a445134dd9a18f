package com.apptimize;

import android.app.Activity;

class ActivityCreatedTask extends TaggedRunnable {

    final ActivityLifecycleForwarder wrapper;
    final Activity activity;
    final LifecycleHost host;

    ActivityCreatedTask(LifecycleHost host, ActivityLifecycleForwarder wrapper, Activity activity) {
        this.host = host;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.wrapper.onActivityCreated(this.activity, null);
        this.wrapper.onActivityResumed(this.activity);
    }
}
