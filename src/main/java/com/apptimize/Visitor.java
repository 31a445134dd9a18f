package com.apptimize;

/** Walks config nodes; visit returns true to stop the walk. */
interface Visitor {
    boolean visit(Visitable node);
}
