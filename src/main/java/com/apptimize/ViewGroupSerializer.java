package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONArray;

final class ViewGroupSerializer {
    private ViewGroupSerializer() {
    }

    /** The class names of all children, in order, including those that get no node. */
    static Object serialize(ViewGroup group) {
        JSONArray children = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.put(group.getChildAt(i).getClass().getName());
        }
        return children;
    }
}
