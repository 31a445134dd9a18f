package com.apptimize;

import java.lang.reflect.Method;

/** Finds a method declared by a class or by one of its superclasses, whatever its access. */
final class MethodFinder {
    private MethodFinder() {
    }

    static Method findMethod(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
