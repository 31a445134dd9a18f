/*
 * Registers itself for the application's activity callbacks in its constructor. It counts started
 * activities and keeps a weak reference to the latest started or resumed one. When the count rises
 * from zero, it posts a task wrapping this tracker to the main thread. When the count falls back
 * to zero, it tells each listener onBackgrounded right away. onEnterForeground hands the current
 * activity to every listener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Counts the app's started activities and tells its LifecycleListeners when the app enters or leaves the foreground. */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, Listener {
    static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * The copy-on-write list lets listeners be added while a notification loop is iterating.
     */
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The reference is weak so the tracker never keeps a finished activity alive; once that
     * activity is collected, onEnterForeground passes listeners null.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    private int started;

    ActivityLifecycleTracker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void handle(LifecycleListener listener) {
        listeners.add(listener);
    }

    void onEnterForeground() {
        Activity activity = current.get();
        for (LifecycleListener listener : listeners) {
            listener.onForegrounded(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        current = new WeakReference<>(activity);
        // Because of the post-increment, only the 0 to 1 step posts a task. For example, starting
        // a second activity while one is already started only raises the count from 1 to 2.
        if (started++ == 0) {
            MainThread.post(TAG, new SimpleCallTask(this));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start.
        if (started > 0 && --started == 0) {
            for (LifecycleListener listener : listeners) {
                listener.onBackgrounded();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
