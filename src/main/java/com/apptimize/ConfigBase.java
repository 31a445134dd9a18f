package com.apptimize;

/** A storage transaction: commit marks its changes to be kept, release ends it. */
public interface ConfigBase {
    void commit();
    void release();
}
