/*
 * Runs after a hooked call, reads the target's view through a public getView method found by
 * reflection, and hands the view to the lifecycle hooks.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** After a hooked onCreateView: reports the view the target now holds. */
class ViewCreationHandler extends CallbackBase {
    final ActivityLifecycleHooks hooks;

    ViewCreationHandler(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        Object view = null;
        try {
            // Any reflection failure is logged and the hooks get null, as they also do when
            // getView returns something that is not a View.
            view = target.getClass().getMethod("getView").invoke(target);
        } catch (Exception e) {
            Logger.debug(ActivityLifecycleHooks.TAG, "no view for " + target, e);
        }
        hooks.dispatchViewCreated(target, view instanceof View ? (View) view : null);
    }
}
