/*
 * Drives an ApptimizeStore from app lifecycle events, and each handler returns at once if the
 * store is shut down. Foregrounding activates the results tracker, may refresh the store with
 * empty maps and raises the active count by one. Backgrounding deactivates the tracker, notifies
 * the persister, queues a TriggerFlushTask for the uploader and lowers the count. Pausing
 * activates the tracker and raises the count.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class ActivityTracker2 implements com.apptimize.LifecycleListener {
    final ApptimizeStore owner;

    ActivityTracker2(final ApptimizeStore owner) {
        this.owner = owner;
    }

    @Override
    public void onForegrounded(Activity activity) {
        if (owner.shutdown) {
            return;
        }

        owner.resultsTracker.activate();

        // The refresh is skipped only in offline mode, unless DeviceInfo reports the activity as
        // explicitly enabled.
        if (!owner.offlineMode || DeviceInfo.isActivityExplicitlyEnabled(activity)) {
            owner.refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        owner.adjustActiveCount(1);
    }

    @Override
    public void onBackgrounded() {
        if (owner.shutdown) {
            return;
        }

        owner.resultsTracker.deactivate();
        owner.persister.onBackground();
        ExecutorHolder.backgroundExecutor.submit(new TriggerFlushTask(Apptimize.uploader));

        owner.adjustActiveCount(-1);
    }

    @Override
    public void onPaused(Activity activity) {
        if (owner.shutdown) {
            return;
        }

        owner.resultsTracker.activate();

        owner.adjustActiveCount(1);
    }
}
