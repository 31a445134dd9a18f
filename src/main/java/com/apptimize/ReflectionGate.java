package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java side of the method-hooking engine: keeps the callback of each hooked method and, when the
 * engine's trampolines call in, runs the original method and then its callback. A thread inside a
 * session (the SDK's own reflection) or inside a callback runs no callbacks.
 */
final class ReflectionGate {
    private static final String TAG = ReflectionGate.class.getSimpleName();
    private static final Map<Method, CallbackBase> hooks = new ConcurrentHashMap<>();
    // per thread: [0] open sessions, [1] running callbacks
    private static final ThreadLocal<int[]> state = ThreadLocal.withInitial(() -> new int[2]);

    private ReflectionGate() {
    }

    static boolean isInitialized() {
        Integer result = LongArgs.initResult;
        return result != null && result == 0;
    }

    static void addHookOnce(Method method, CallbackBase hook) {
        if (hooks.putIfAbsent(method, hook) != null) {
            Logger.warn(TAG, "already hooked: " + method);
        } else {
            HookEngine.hook(method);
        }
    }

    static void addHookIfAbsent(Method method, CallbackBase hook) {
        if (hooks.putIfAbsent(method, hook) == null) {
            HookEngine.hook(method);
        }
    }

    /** Opens a session, unless this thread is running a hook callback. */
    static boolean checkSession() {
        int[] s = state.get();
        if (s[1] > 0) {
            return false;
        }
        s[0]++;
        return true;
    }

    static void releaseSession() {
        int[] s = state.get();
        if (s[0] > 0) {
            s[0]--;
        }
    }

    /** target is the hooked Method, or LongArgs holding a boxed long first argument and its method. */
    static Object invokeHooked(Object self, Object target, Object a0, Object a1, Object a2, Object a3,
                               Object a4, Object a5, Object a6, Object a7) {
        Method method;
        Object[] all;
        if (target instanceof LongArgs) {
            method = ((LongArgs) target).method;
            all = new Object[]{((LongArgs) target).value, a0, a1, a2, a3, a4, a5, a6, a7};
        } else {
            method = (Method) target;
            all = new Object[]{a0, a1, a2, a3, a4, a5, a6, a7};
        }
        if (method == null) {
            throw new IllegalStateException("no hooked method");
        }
        Object[] args = Arrays.copyOf(all, method.getParameterTypes().length);
        Object result;
        try {
            result = LongArgs.callOriginal(method, self, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        CallbackBase hook = hooks.get(method);
        int[] s = state.get();
        if (hook != null && s[0] == 0 && s[1] == 0) {
            s[1]++;
            try {
                hook.invoke(method, self, args);
            } catch (RuntimeException e) {
                Logger.error(TAG, "hook failed: " + method, e);
            } finally {
                s[1]--;
            }
        }
        return result;
    }
}
