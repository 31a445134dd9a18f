package com.apptimize;

import android.app.Activity;

/** Work to do with an activity. */
abstract class ActivityCallback {
    abstract void onActivity(Activity activity);
}
