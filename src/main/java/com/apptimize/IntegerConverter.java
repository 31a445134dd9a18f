package com.apptimize;

public class IntegerConverter implements Converter<Number,Integer>
{
    @Override public Number toNumber(Integer object) { return object; }
    @Override public Integer toInteger(Number object) { return object.intValue(); }
    @Override public Class<Number> getNumberClass() { return Number.class; }
    @Override public Class<Integer> getIntegerClass() { return Integer.class; }
}
