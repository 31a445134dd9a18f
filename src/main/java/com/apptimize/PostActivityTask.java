/*
 * Posts a ResumeActivityTask under the scheduler's tag to MainThread; that task then calls this
 * scheduler's resumeActivity with the expected activity.
 */
package com.apptimize;

import android.app.Activity;

class PostActivityTask extends TaggedRunnable {
    final Activity expectedActivity;
    final Scheduler scheduler;

    PostActivityTask(Scheduler scheduler, Activity expectedActivity) {
        this.scheduler = scheduler;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        MainThread.post(Scheduler.TAG, new ResumeActivityTask(this));
    }
}
