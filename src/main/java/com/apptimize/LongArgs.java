package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The Java side of the method-hooking engine: its initNative result, the boxed long first argument
 * its trampolines pass with the hooked method, and the call of a hooked method's original code.
 */
class LongArgs {
    static final String TAG = LongArgs.class.getSimpleName();
    /** Result of initNative (0 = the engine is up); null while it never ran. */
    static volatile Integer initResult;
    /** The hooked method the engine is dispatching on this thread. */
    static final ThreadLocal<Method> current = new ThreadLocal<>();

    Long value;
    Method method;
    int nativeFlags;
    final LongArgs logHolder = this;

    static LongArgs of(Long value) {
        LongArgs args = new LongArgs();
        args.value = value;
        args.method = current.get();
        return args;
    }

    static Object callOriginal(Method method, Object self, Object[] args) throws IllegalAccessException, InvocationTargetException {
        method.setAccessible(true);
        return method.invoke(self, args);
    }

    LongArgs getLogger() {
        return this;
    }

    void log(String tag, String message, String detail) {
        Logger.error(tag, message + detail);
    }
}
