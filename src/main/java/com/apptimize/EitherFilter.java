/*
 * Matches a visitable when it accepts the left visitor, and only asks the right visitor when the
 * left one rejects it.
 */
package com.apptimize;

public class EitherFilter extends Collector {

    protected Visitor left;
    protected Visitor right;

    public EitherFilter(Visitor left, Visitor right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(Visitable v) {
        if (v.accept(left)) {
            return true;
        }

        return v.accept(right);
    }
}
