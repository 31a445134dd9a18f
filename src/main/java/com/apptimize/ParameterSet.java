package com.apptimize;

/** A set of parameters under one root value. */
class ParameterSet {
    private final ParameterValue root;

    ParameterSet(ParameterValue root) {
        this.root = root;
    }

    ParameterValue getRoot() {
        return root;
    }
}
