package com.apptimize;

import android.app.Activity;

class PostActivityTask extends TaggedRunnable {
    final Activity val$expectedActivity;
    final Scheduler host;

    PostActivityTask(Scheduler host, Activity activity) {
        this.host = host;
        this.val$expectedActivity = activity;
    }

    @Override
    public void run() {
        MainThread.post(Scheduler.TAG, new ResumeActivityTask(this));
    }
}
