/*
 * Forwards every intercepted call to the hooks as a pause of the call's target, whatever the
 * method or arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ActivityEventHandler extends CallbackBase {
    final ActivityLifecycleHooks hooks;

    ActivityEventHandler(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        hooks.dispatchActivityPaused(target);
    }
}
