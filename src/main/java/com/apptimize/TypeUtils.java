/*
 * Builds ViewProperty objects that look up their getter and setter by reflection on every call,
 * from a property name whose first letter is upper-cased.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflective view properties: name "x" is read by getX()/isX() and written by setX(T). */
final class TypeUtils {
    private TypeUtils() {
    }

    static <T, V> ViewProperty<T, V> createProperty(final Class<V> viewClass, final Class<T> valueClass, String name) {
        // For example, "alpha" gives "Alpha": get tries getAlpha and then isAlpha, and set calls
        // setAlpha with valueClass as its parameter type.
        final String suffix = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return new ViewProperty<T, V>() {
            @SuppressWarnings("unchecked")
            @Override
            public T get(V view) {
                Method getter;
                try {
                    getter = viewClass.getMethod("get" + suffix);
                } catch (NoSuchMethodException e) {
                    try {
                        getter = viewClass.getMethod("is" + suffix);
                    } catch (NoSuchMethodException e2) {
                        // A missing getter under both prefixes is a SkippableApplyException, while
                        // a missing setter in set is a plain ApplyException.
                        throw new SkippableApplyException(e2);
                    }
                }
                return (T) invoke(getter, view);
            }

            @Override
            public void set(V view, T value) {
                try {
                    invoke(findMethod(), view, value);
                } catch (NoSuchMethodException e) {
                    throw new ApplyException(e);
                }
            }

            @Override
            public Class<V> getViewClass() {
                return viewClass;
            }

            @Override
            public Method findMethod() throws NoSuchMethodException {
                // getMethod finds only public methods, inherited ones included, and needs the
                // exact parameter type, so a setter taking int is not found for Integer.class.
                return viewClass.getMethod("set" + suffix, valueClass);
            }
        };
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new ApplyException(e);
        } catch (InvocationTargetException e) {
            // What gets wrapped is the exception thrown by the target method itself, not the
            // reflection wrapper around it.
            throw new ApplyException(e.getCause());
        }
    }
}
