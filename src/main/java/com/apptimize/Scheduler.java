package com.apptimize;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs view work on the main thread, batching the tasks posted before the next main-loop turn. */
class Scheduler {
    static final String TAG = Scheduler.class.getSimpleName();
    private static final long SETTLE_MILLIS = 100;

    private final List<TaggedRunnable> queue = new ArrayList<>();
    private boolean scheduled;
    private WeakReference<Activity> resumed = new WeakReference<>(null);

    /** Queues a task from any thread. */
    void post(TaggedRunnable task) {
        MainThread.post(TAG, new RunScheduledTask(this, task));
    }

    /** Queues a task to run once the view is attached and laid out. */
    void postToView(View view, TaggedRunnable task) {
        view.post(new RunScheduledTask(this, task));
    }

    void schedule(TaggedRunnable task) {
        synchronized (this) {
            queue.add(task);
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        MainThread.post(TAG, new ScheduleRunTask(this));
    }

    void runNow() {
        List<TaggedRunnable> tasks;
        synchronized (this) {
            tasks = new ArrayList<>(queue);
            queue.clear();
            scheduled = false;
        }
        for (TaggedRunnable task : tasks) {
            task.run();
        }
    }

    /** Reading the view tree must happen on the main thread. */
    void begin() {
        checkMainThread();
    }

    /** Changing views must happen on the main thread. */
    void beginUpdate() {
        checkMainThread();
    }

    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.warn(TAG, "view work off the main thread: " + Thread.currentThread().getName());
        }
    }

    /** Runs the queued work for a resumed activity once its views have settled. */
    void onActivityResumed(Activity activity) {
        synchronized (this) {
            resumed = new WeakReference<>(activity);
        }
        ExecutorHolder.scheduler.schedule(new PostActivityTask(this, activity), SETTLE_MILLIS, TimeUnit.MILLISECONDS);
    }

    void resumeActivity(Activity expected) {
        synchronized (this) {
            if (resumed.get() != expected) {
                return;
            }
        }
        runNow();
    }
}
