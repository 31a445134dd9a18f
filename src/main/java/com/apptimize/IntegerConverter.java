/*
 * Converts between Number and Integer: convert narrows any Number with intValue, so 3.9 becomes 3,
 * while reverse returns the Integer as is, since it already is a Number.
 */
package com.apptimize;

public class IntegerConverter implements Converter<Number,Integer>
{
    @Override public Number reverse(Integer object) { return object; }
    @Override public Integer convert(Number object) { return object.intValue(); }
    @Override public Class<Number> getSourceClass() { return Number.class; }
    @Override public Class<Integer> getTargetClass() { return Integer.class; }
}
