package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Posts tasks to the application's main looper. */
final class MainThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    static void post(String tag, TaggedRunnable task) {
        post(tag, task, null);
    }

    static void post(String tag, TaggedRunnable task, String name) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
