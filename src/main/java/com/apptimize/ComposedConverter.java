package com.apptimize;

/**
 * Convert by composing two converters.
 *
 * The convert function applies the first converter followed by the second converter.
 * The reverse function reverses and then calls the converters in reverse order.
 *
 * @param <R> The source class
 * @param <S> The intermediate class
 * @param <T> The target class
 */
public class ComposedConverter<R, S, T> implements Converter<R, T>
{
    private Converter<S, T> second;
    private Converter<R, S> first;

    private ComposedConverter(Converter<S, T> second, Converter<R, S> first) {
        this.second = second;
        this.first = first;
    }

    static public <R, S, T> ComposedConverter<R, S, T> compose(Converter<S, T> second, Converter<R, S> first) {
        return new ComposedConverter<R, S, T>(second, first);
    }

    @Override
    public T convert(R r) {
        return second.convert(first.convert(r));
    }

    @Override
    public R reverse(T t) {
        return first.reverse(second.reverse(t));
    }

    @Override
    public Class<R> getSourceClass() {
        return first.getSourceClass();
    }

    @Override
    public Class<? extends T> getTargetClass() {
        return second.getTargetClass();
    }
}
