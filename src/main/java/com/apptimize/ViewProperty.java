package com.apptimize;

import java.lang.reflect.Method;

/** A property of views of class V holding a value of type T. */
interface ViewProperty<T, V> {
    T get(V view);

    void set(V view, T value);

    Class<V> getViewClass();

    /** The setter the app calls to change the property; it gets hooked. */
    Method findMethod() throws NoSuchMethodException;
}
