/*
 * Builds a list of attribute sets that starts with the given root component as its only element
 * and also keeps the ComponentMatcher it was created with.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList2 extends ArrayList<AttributeSet> {
    final AttributeSet rootComponent;
    final ComponentMatcher matcher;
    RootComponentList2(final ComponentMatcher matcher, final AttributeSet rootComponent) {
        super();
        this.matcher = matcher;
        this.rootComponent = rootComponent;
        this.add(this.rootComponent);
    }
}
