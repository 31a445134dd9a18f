/*
 * Callbacks for an activity coming to the front, the app going to the background, and an activity
 * pausing.
 */
package com.apptimize;

import android.app.Activity;

interface LifecycleListener {
    void onForegrounded(Activity activity);

    void onBackgrounded();

    void onPaused(Activity activity);
}
