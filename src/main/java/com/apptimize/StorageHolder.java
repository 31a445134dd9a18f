package com.apptimize;

/** Gives access to the storage pending entries are written to. */
interface StorageHolder {
    DatabaseHelper getStorage();
}
