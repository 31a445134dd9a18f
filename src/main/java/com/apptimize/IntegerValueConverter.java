package com.apptimize;

public class IntegerValueConverter implements
        Converter<Integer, TaggedInteger> {

    @Override
    public TaggedInteger wrap(Integer value) {
        return new TaggedInteger(null, value);
    }

    @Override
    public Integer unwrap(TaggedInteger taggedValue) {
        return taggedValue.getValue();
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }

    @Override
    public Class<TaggedInteger> getWrapperType() {
        return TaggedInteger.class;
    }

}
