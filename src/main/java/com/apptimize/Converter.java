package com.apptimize;

/** Converts a value from its JSON form (S) to the form a view property takes (T), and back. */
interface Converter<S, T> {
    T convert(S source);

    S reverse(T target);

    Class<S> getSourceClass();

    Class<? extends T> getTargetClass();
}
