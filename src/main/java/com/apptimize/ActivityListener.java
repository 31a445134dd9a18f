package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Told of the lifecycle of the hooked fragment-like objects (the target) of activities. */
public interface ActivityListener {
    void onActivityCreated(Object target, Activity activity);

    void onActivityDestroyed(Object target);

    void onActivityResumed(Object target);

    void onActivityPaused(Object target);

    void onViewCreated(Object target, View view);
}
