package com.apptimize;

public class ReflectiveBridge {
    // boxes the long argument before forwarding all arguments
    public static Object callWithLongArg(Object self, long p0, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
        return ReflectionGate.invokeHooked(self, LongArgs.of(Long.valueOf(p0)), p2, p3, p4, p5, p6, p7, p8, p9);
    }
}
