/*
 * Keeps one root matcher per activity, created on its first resume and dropped on destroy, and
 * pushes the latest experiment records to all of them. The records field keeps the most recent
 * list, so a root built later starts with it. show stores the list and then updates the existing
 * roots on the main thread.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Mirrors the view tree of each resumed activity and applies the enrolled variants' view changes to it. */
class ViewChangeTracker implements Application.ActivityLifecycleCallbacks, Apptimize.OnExperimentsProcessedListener {
    static final String TAG = ViewChangeTracker.class.getSimpleName();
    final NodeFactory nodes;
    private final ApptimizeStore store;
    /**
     * Weak keys let an activity and its root be collected once nothing else holds the activity.
     */
    private final Map<Activity, ComponentMatcher> roots = new WeakHashMap<>();
    /**
     * volatile because show can store a new list on any thread, while the lifecycle callbacks read
     * it on the main thread.
     */
    private volatile List<ExperimentRecord> records = Collections.emptyList();

    ViewChangeTracker(NodeFactory nodes, ApptimizeStore store) {
        this.nodes = nodes;
        this.store = store;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An activity that already has a root keeps it on later resumes; only nodes.onStart runs
        // again.
        if (!roots.containsKey(activity)) {
            ComponentMatcher root = new ComponentMatcher(ViewKeyFactory.create(activity.getClass(), "", 0));
            // The root takes the current records before nodes.attach wires it to the decor view.
            root.setRecords(records);
            root.node = nodes.attach(activity.getWindow().getDecorView(), root);
            roots.put(activity, root);
        }
        nodes.onStart();
    }

    @Override
    public void onExperimentsProcessed() {
        show(store.getPendingEvents());
    }

    /** The enrolled variants' records changed: every mirrored tree takes them on the main thread. */
    void show(final List<ExperimentRecord> records) {
        this.records = records;
        MainThread.post(TAG, new TaggedRunnable() {
            @Override
            public void run() {
                // A snapshot of the roots is iterated, so the loop is not affected by changes to
                // the map while it runs.
                for (ComponentMatcher root : new ArrayList<>(roots.values())) {
                    root.setRecords(records);
                }
            }
        });
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        roots.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
