/*
 * Passes an instance, a Method and eight argument slots straight to ReflectionGate.invokeHooked
 * and returns its result unchanged, so every call supplies all eight slots.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ProxyInvoker
{
    public static Object invoke(Object inst, Method method,
                                Object obj0, Object obj1,
                                Object obj2, Object obj3,
                                Object obj4, Object obj5,
                                Object obj6, Object obj7)
    {
        return ReflectionGate.invokeHooked(inst, method, obj0, obj1, obj2, obj3, obj4, obj5, obj6, obj7);
    }
}
