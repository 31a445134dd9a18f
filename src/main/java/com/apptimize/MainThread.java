package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Posts tasks to the application's main looper; a named task (a fetch, a queue's work) runs on the caller's thread. */
final class MainThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    static void post(String tag, TaggedRunnable task) {
        post(tag, task, null);
    }

    static void post(String tag, TaggedRunnable task, String name) {
        if (name != null || Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
