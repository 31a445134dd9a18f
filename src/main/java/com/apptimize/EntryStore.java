package com.apptimize;

/** Where built entries are kept. */
interface EntryStore {
    void add(Build2 entry);
}
