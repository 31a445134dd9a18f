package com.apptimize;

/** A visitor that walks matching nodes and hands each config item to collect (true stops the walk). */
abstract class Collector implements Visitor {
    public boolean matches(Visitable v) {
        return true;
    }

    public boolean collect(ConfigItem item) {
        return false;
    }

    @Override
    public boolean visit(Visitable node) {
        if (!matches(node)) {
            return false;
        }
        if (node instanceof ConfigItem && collect((ConfigItem) node)) {
            return true;
        }
        for (Visitable child : node.getAllEntries()) {
            if (child.accept(this)) {
                return true;
            }
        }
        return false;
    }
}
