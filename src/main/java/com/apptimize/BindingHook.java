package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Runs after the app calls a bound setter: the node of that view re-reads the original and re-applies its state. */
class BindingHook extends CallbackBase {
    final NodeFactory listener;
    final ViewBinding<?, ?, ?> binding;
    final Method method;

    BindingHook(NodeFactory listener, ViewBinding<?, ?, ?> binding, Method method) {
        this.listener = listener;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void invoke(Method called, Object target, Object[] args) {
        if (target instanceof View) {
            listener.onOverride((View) target, binding, method);
        }
    }
}
