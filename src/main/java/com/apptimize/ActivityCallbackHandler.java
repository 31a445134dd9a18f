/*
 * Forwards every intercepted call to the hooks as a resume of the call's target, whatever the
 * method or arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ActivityCallbackHandler extends CallbackBase {
    final ActivityLifecycleHooks hooks;

    ActivityCallbackHandler(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        hooks.dispatchActivityResumed(target);
    }
}
