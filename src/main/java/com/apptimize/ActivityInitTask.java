package com.apptimize;

import android.app.Activity;

class ActivityInitTask extends TaggedRunnable {
    final Activity val$activity;
    final Host this$0;

    ActivityInitTask(Host host, Activity activity) {
        this.this$0 = host;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        this.this$0.onActivityInit(this.val$activity);
    }
}
