/*
 * Declares seven callbacks, each given the Activity concerned, that an implementer receives as
 * that activity is created, started, resumed, paused, stopped, saves instance state or is
 * destroyed.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivitySaveInstanceState(Activity activity);
}
