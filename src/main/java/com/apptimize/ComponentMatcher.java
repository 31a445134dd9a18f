package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of one window's mirrored view tree: its state holds the view changes of the enrolled variants,
 * each a record {"path": [key of the root view, ..., key of the target view], "property": binding name, "value": value}.
 */
class ComponentMatcher implements CollectorHost {
    private final AttributeSet rootComponent;
    private volatile ViewState state = ViewState.empty();
    ViewTarget node;

    ComponentMatcher(AttributeSet rootComponent) {
        this.rootComponent = rootComponent;
    }

    /** Takes the records of the enrolled variants; those that are no view change are skipped. */
    void setRecords(List<ExperimentRecord> records) {
        ViewState next = ViewState.empty();
        for (ExperimentRecord record : records) {
            JSONObject json = record.toJson();
            JSONArray path = json.optJSONArray("path");
            if (path == null || path.length() == 0 || !json.has("property")) {
                continue;
            }
            try {
                next.add(AttributeSet.parseList(path), new PropertySpec(json.getString("property"), json.get("value")));
            } catch (JSONException e) {
                Logger.warn(ViewNode.TAG, "bad view change: " + json);
            }
        }
        state = next;
        if (node != null) {
            node.reload();
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<AttributeSet> getAttributeList() {
        return new RootComponentList2(this, rootComponent);
    }

    @Override
    public JSONObject toJson() {
        return node != null ? node.toJson() : new JSONObject();
    }

    @Override
    public void refreshTree(boolean refreshFrozen, Set<CollectorHost> hierarchy) {
        if (node != null) {
            node.refreshTree(refreshFrozen, hierarchy);
        }
    }
}
