package com.apptimize;

/** A code-block test: baseline() is the original code; each variant is a public no-argument method of the subclass. */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
