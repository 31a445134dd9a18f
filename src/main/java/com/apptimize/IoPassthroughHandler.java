/*
 * Callback that reports the hooked target's destruction to the lifecycle hooks and ignores the
 * call's arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class IoPassthroughHandler extends CallbackBase {
    final ActivityLifecycleHooks hooks;

    IoPassthroughHandler(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        hooks.dispatchActivityDestroyed(target);
    }
}
