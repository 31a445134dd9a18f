/*
 * SnapshotSource with no snapshots: open and close do nothing, find and latest return null, count
 * returns 0 and listAll returns a new empty list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullSnapshotSource implements SnapshotSource {
    final SnapshotController owner;

    public NullSnapshotSource(final SnapshotController owner) {
        this.owner = owner;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public String find(final String s) {
        return null;
    }

    @Override
    public List<JSONObject> listAll() {
        // A new list per call, so a caller that adds to it affects no other caller.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject latest() {
        return null;
    }
}
