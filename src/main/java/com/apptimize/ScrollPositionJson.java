/*
 * A JSON object holding the view's horizontal and vertical scroll offsets under "x" and "y", read
 * once at construction and kept with its node.
 */
package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The scroll offsets of a node's view. */
class ScrollPositionJson extends JSONObject {
    final ViewNode node;

    ScrollPositionJson(ViewNode node, View view) {
        super(offsets(view));
        this.node = node;
    }

    private static Map<String, Object> offsets(View view) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("x", view.getScrollX());
        map.put("y", view.getScrollY());
        return map;
    }
}
