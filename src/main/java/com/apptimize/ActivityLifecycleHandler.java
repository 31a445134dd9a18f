/*
 * Callback that, when its hooked method fires, first hooks view creation on the target and then
 * reports activity creation with the Activity passed as the first argument.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityLifecycleHandler extends CallbackBase {
    final ActivityLifecycleHooks hooks;

    ActivityLifecycleHandler(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        hooks.hookCreateView(target);
        hooks.dispatchActivityCreated(target, (Activity)args[0]);
    }
}
