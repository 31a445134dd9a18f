/*
 * Callbacks that take the live editor's raw JSON messages, one method per command kind, plus
 * applyChanges, which takes no message.
 */
package com.apptimize;

import org.json.JSONObject;

/** Applies the live editor's experiment commands. */
interface EventHandler {
    void applyChanges();

    void processAssignment(JSONObject message);

    void processCancellation(JSONObject message);

    void processUpdate(JSONObject message);

    void processReset(JSONObject message);

    void processRemoval(JSONObject message);

    void updateVariables(JSONObject message);
}
