package com.apptimize;

public class ReflectiveBridge {
    // boxes the long argument before forwarding all arguments
    public static Object callWithLongArg(Object self, long longArg, Object a0, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6, Object a7) {
        return ReflectionGate.invokeHooked(self, LongArgs.of(Long.valueOf(longArg)), a0, a1, a2, a3, a4, a5, a6, a7);
    }
}
