// Stand-in for the on-device method-hooking runtime (its native initNative and the trampolines it patches into hooked methods), which cannot run on a JVM: it keeps the methods the SDK hooks and, when one is called through call(), enters the SDK the way a trampoline does (ProxyInvoker, or ReflectiveBridge for a long first argument).
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class HookEngine {
    /** The methods the SDK hooked. */
    static final Set<Method> hooked = ConcurrentHashMap.newKeySet();
    /** When set, initNative fails with it (the task sees an InvocationTargetException). */
    static volatile RuntimeException failure;
    /** The arguments initNative was last called with. */
    static volatile Object[] initArgs;

    private HookEngine() {
    }

    static int initNative(long artStart, long artEnd, long compilerStart, long compilerEnd, long crashStart,
                          long crashEnd, String callbackClass, String callbackMethod, int flags, String loggerClass,
                          String loggerMethod, int targetSdk, long offsetA, long offsetC, long offsetF, long offsetD,
                          long offsetB, boolean qaLogs, boolean full) {
        initArgs = new Object[]{artStart, artEnd, compilerStart, compilerEnd, crashStart, crashEnd, callbackClass,
                callbackMethod, flags, loggerClass, loggerMethod, targetSdk, offsetA, offsetC, offsetF, offsetD, offsetB,
                qaLogs, full};
        if (failure != null) {
            throw failure;
        }
        return 0; // the engine is up
    }

    /** The device runtime patches the method so that calls to it enter its trampoline. */
    static void hook(Method method) {
        hooked.add(method);
    }

    /** Calls a method as app code does: a hooked one through the trampoline, any other directly. */
    static Object call(Method method, Object self, Object... args) throws InvocationTargetException, IllegalAccessException {
        if (!hooked.contains(method)) {
            return LongArgs.callOriginal(method, self, args);
        }
        Class<?>[] types = method.getParameterTypes();
        if (types.length > 0 && types[0] == long.class) {
            Object[] a = Arrays.copyOfRange(args, 1, 9);
            LongArgs.current.set(method);
            try {
                return ReflectiveBridge.callWithLongArg(self, (Long) args[0], a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
            } finally {
                LongArgs.current.remove();
            }
        }
        Object[] a = Arrays.copyOf(args, 8);
        return ProxyInvoker.invoke(self, method, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
    }
}
