/*
 * Wraps an Integer in a TaggedInteger with a null tag, unwraps it again, and reports the source
 * and target classes.
 */
package com.apptimize;

public class IntegerValueConverter implements
        Converter<Integer, TaggedInteger> {

    @Override
    public TaggedInteger convert(Integer value) {
        return new TaggedInteger(null, value);
    }

    @Override
    public Integer reverse(TaggedInteger taggedValue) {
        return taggedValue.getValue();
    }

    @Override
    public Class<Integer> getSourceClass() {
        return Integer.class;
    }

    @Override
    public Class<TaggedInteger> getTargetClass() {
        return TaggedInteger.class;
    }

}
