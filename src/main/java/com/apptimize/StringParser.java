package com.apptimize;

public interface StringParser<T> {
    T parse(final String src);
}
