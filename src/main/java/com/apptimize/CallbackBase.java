package com.apptimize;

import java.lang.reflect.Method;

/** What runs when a hooked method has been called (see ReflectionGate). */
abstract class CallbackBase {
    public abstract void invoke(Method method, Object target, Object[] args);
}
