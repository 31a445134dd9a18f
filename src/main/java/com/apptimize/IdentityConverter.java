/*
 * Converter that maps a value of one class to itself in both directions and reports that class as
 * both source and target. Instances come only from the of factory, because the constructor is
 * private.
 */
package com.apptimize;

public class IdentityConverter<T> implements Converter<T, T> {

    public static int counter = 0;

    private Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    public static <T> IdentityConverter<T> of(Class<T> type) {
        return new IdentityConverter<T>(type);
    }

    /**
     * Both directions hand back the argument itself, so convert and reverse are exact inverses.
     */
    @Override
    public T reverse(T identity) {
        return identity;
    }

    @Override
    public T convert(T identity) {
        return identity;
    }

    @Override
    public Class<T> getTargetClass() {
        return type;
    }

    @Override
    public Class<T> getSourceClass() {
        return type;
    }
}
