package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** A readable store of saved snapshots. */
interface SnapshotSource {
    void open();

    void close();

    String find(String name);

    List<JSONObject> listAll();

    int count();

    JSONObject latest();
}
