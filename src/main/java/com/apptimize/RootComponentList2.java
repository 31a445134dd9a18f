package com.apptimize;

import java.util.ArrayList;

class RootComponentList2 extends ArrayList<AttributeSet> {
    final AttributeSet rootComponent;
    final ComponentMatcher outer;
    RootComponentList2(final ComponentMatcher outer, final AttributeSet rootComponent) {
        super();
        this.outer = outer;
        this.rootComponent = rootComponent;
        this.add(this.rootComponent);
    }
}
