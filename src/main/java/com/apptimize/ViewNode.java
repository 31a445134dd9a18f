/*
 * Mirrors one Android view as a node in a tree of ViewTargets, holding the view weakly and
 * building child nodes through a NodeFactory. Each reload asks the parent CollectorHost's state to
 * collect a ViewState for this view's key, reloads the children, passes the state's model values
 * to the action runner and posts an ApplyPropertiesTask to the view. Attribute overrides are kept
 * per ViewBinding and written back to the view only where its value differs. The updating flag and
 * the applying set make onOverride drop re-entrant calls. toJson serializes the view, its
 * attributes with overrides and its children recursively.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements ViewTarget {

    final static String TAG = ViewNode.class.getSimpleName();
    // Masked string constants, decoded when the class is loaded.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };
    /**
     * True while applyOverridesFor writes values, so onOverride ignores calls that arrive during
     * those writes.
     */
    boolean updating;
    ViewState currentState;
    final ViewBindingRegistry attributeReader;
    /**
     * Forced values per binding, read by buildState through ViewContext and by applyOverrides for
     * JSON, and written back to the view by applyOverridesFor.
     */
    Map<ViewBinding<?, ?, ?>, Object> overrides;
    /**
     * Once freeze sets this, update keeps the old source and index, and refreshTree skips this
     * subtree unless refreshFrozen is true.
     */
    private boolean frozen = false;
    private Integer index, stateHash = null;
    private final WeakReference<View> viewRef;
    /**
     * Descriptors of the last applied state, scanned by onStart and onStop.
     */
    private List<ActionDescriptor> descriptors = new ArrayList<ActionDescriptor>();
    /**
     * Bindings whose onOverride call is in progress, so a nested call for the same binding returns
     * at once.
     */
    private Set<ViewBinding<?, ?, ?>> applying = new HashSet<ViewBinding<?, ?, ?>>();
    private List<ViewTarget> children;
    private CollectorHost source;
    private final NodeFactory nodeFactory;
    private final Scheduler dispatcher;
    private final ValueReceiver actionRunner;

    public ViewNode(View view, CollectorHost source, Integer index, NodeFactory nodeFactory) {
        this.viewRef = new WeakReference<View>(view);
        this.source = source;
        this.index = index;
        this.overrides = new HashMap<ViewBinding<?, ?, ?>, Object>();
        this.nodeFactory = nodeFactory;
        this.attributeReader = nodeFactory.getAttributeReader();
        this.dispatcher = nodeFactory.getDispatcher();
        this.actionRunner = nodeFactory.getActionRunner();
        this.children = new ArrayList<ViewTarget>();
        currentState = ViewState.empty();
    }

    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ maskFor(i));
        }
        return new String(chars).intern();
    }

    /**
     * Uses the same five-step cycle as the decoder in AdapterViewNode, but with different masks.
     */
    private static int maskFor(int position) {
        switch (position % 5) {
            case 0:
                return 7;
            case 1:
                return 89;
            case 2:
                return 1;
            case 3:
                return 113;
            default:
                return 124;
        }
    }

    /**
     * reload runs first, so applyState reloads the previous children; the newly created list is
     * not reloaded here.
     */
    @Override
    public void refresh() {
        reload();
        children = createChildren();
    }

    /**
     * While frozen, only the state is reloaded and the node keeps its original parent and
     * position.
     */
    @Override
    public void update(CollectorHost source, Integer index) {
        if(!frozen) {
            this.source = source;
            this.index = index;
        }
        reload();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    /**
     * Returns an empty state if the view has been collected; otherwise the key from createKey and
     * a ViewContext carrying the overrides go to the parent's state.
     */
    private ViewState buildState() {
        View view = viewRef.get();
        if (view == null) {
            return ViewState.empty();
        }
        AttributeSet attributeSet = createKey(view);
        ViewContext viewContext = new ViewContext(attributeReader, view, overrides);
        return source.getState().collect(attributeSet, viewContext);
    }

    @Override
    public void reload() {
        applyState(buildState());
    }

    /**
     * Returns early only when both the old and the new state lack data, so going from data to no
     * data still replaces the descriptors and reposts listeners. Children reload before the models
     * run, and each model value is passed to the action runner.
     */
    private void applyState(ViewState newState) {
        if (!currentState.hasData() && !newState.hasData()) {
            return;
        }
        FileLogger.logWithStack(STRINGS[19] + index + STRINGS[18] + currentState.getModels().size(), viewRef.get());
        currentState = newState;
        for (ViewTarget child : children) {
            child.reload();
        }
        for (BaseJsonModel model : currentState.getModels()) {
            FileLogger.logKeyValue(STRINGS[17], model);
            actionRunner.onStringValue(model.getValue());
        }
        descriptors = currentState.getDescriptors();
        registerListeners();
        stateHash = newState.getHash();
    }

    /**
     * JSONException is rethrown unchecked, so callers see it without a throws clause.
     */
    @Override
    public JSONObject toJson() {
        try {
            return buildJson();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A child keeps its slot i among all children, including rejected ones: if slot 1 is rejected,
     * the next accepted child still gets index 2. Non-group views have no children.
     */
    protected List<ViewTarget> createChildren() {
        List<ViewTarget> children = new ArrayList<ViewTarget>();
        View view = viewRef.get();
        if (view == null) {
            return children;
        }
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int count = parent.getChildCount();
            for (int i = 0; i < count; ++i) {
                if (nodeFactory.accepts(parent.getChildAt(i))) {
                    children.add(nodeFactory.createNode(parent.getChildAt(i),this,i));
                }
            }
        }
        return children;
    }

    /**
     * Builds the new children, gathers every node below them into a set, then walks the old
     * subtree with that set. Old nodes missing from it reach clearOverrides, and frozen old nodes
     * are skipped because refreshFrozen is false.
     */
    @Override
    public void refreshChildren() {
        List<ViewTarget> oldChildren = children;
        children = createChildren();
        final Set<CollectorHost> childSet = new HashSet<CollectorHost>();
        collectNodes(childSet);
        for(ViewTarget child : oldChildren) {
            child.refreshTree(false, childSet);
        }
    }

    /**
     * Adds descendants depth-first. This node itself is never added.
     */
    @Override
    public void collectNodes(Set<CollectorHost> nodes) {
        for(ViewTarget child : children) {
            nodes.add(child);
            child.collectNodes(nodes);
        }
    }

    /**
     * Returns an empty object if the view is gone. Otherwise it combines the view's geometry with
     * its attribute data and the JSON of each child.
     */
    private JSONObject buildJson() throws JSONException {
        dispatcher.begin();
        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject object = buildViewJson(view);
        JSONArray attributes = attributeReader.collectViewData(view);
        applyOverrides(view, attributes);
        if (attributes.length() == 0) {
            Logger.warn(TAG, STRINGS[12] + view.getClass().getName());
        }
        JSONArray childArray = new JSONArray();
        for (CollectorHost host : children) {
            childArray.put(host.toJson());
        }
        object.put(STRINGS[11], childArray);
        object.put(STRINGS[10], attributes);
        return object;
    }

    /**
     * For each attribute, finds its binding by name, then stores either the override for that
     * binding or, when none exists, the attribute's own value copied from another key.
     */
    private void applyOverrides(View view, JSONArray attributes) throws JSONException {
        for(int attrPosition = 0; attrPosition < attributes.length(); ++attrPosition) {
            JSONObject attr = attributes.getJSONObject(attrPosition);
            ViewBinding<?, ?, ?> binding = attributeReader.find(view, attr.getString(STRINGS[25]));
            Object override = overrides.containsKey(binding) ? overrides.get(binding) : attr.get(STRINGS[23]);
            attr.put(STRINGS[24], override);
        }
    }

    @Override
    public ViewState getState() {
        return currentState;
    }

    /**
     * Builds the key path from the root down to this node: the list the source returns, with this
     * view's key appended to it. It is empty if the view is gone.
     */
    @Override
    public List<AttributeSet> getAttributeList() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<AttributeSet>();
        }
        List<AttributeSet> keys = source.getAttributeList();
        keys.add(createKey(view));
        return keys;
    }

    /**
     * The key combines the view's class, a fixed tag and this node's index, so two views of the
     * same class differ only by index.
     */
    protected AttributeSet createKey(View view) {
        return ViewKeyFactory.create(view.getClass(), STRINGS[14], index);
    }

    /**
     * Positions add the view's left and top to its root view's screen position, so a view at left
     * 10 in a root at screen x 100 reports 110. Only ViewGroups get the extra serialized section.
     */
    private JSONObject buildViewJson(View view) throws JSONException {
        final Point position = ViewUtils.getRootViewScreenPosition(view);
        final JSONObject rootJson = new JSONObject();
        rootJson.put(STRINGS[7], view.getLeft() + position.x);
        rootJson.put(STRINGS[2], view.getClass().getName());
        rootJson.put(STRINGS[4], AttributeSet.toJSONArray(getAttributeList()));
        rootJson.put(STRINGS[0], getEventTypes(view));
        rootJson.put(STRINGS[9], buildGestureJson(view));
        rootJson.put(STRINGS[6], view.getWidth());
        rootJson.put(STRINGS[5], view.getTop() + position.y);
        rootJson.put(STRINGS[1], view.getHeight());
        rootJson.put(STRINGS[8], ViewUtils.isHidden(view));
        if (view instanceof ViewGroup) {
            rootJson.put(STRINGS[3], ViewGroupSerializer.serialize((ViewGroup) view));
        }
        return rootJson;
    }

    private JSONObject buildGestureJson(View view) {
        return new ScrollPositionJson(this, view);
    }

    protected JSONArray getEventTypes(View view) {
        JSONArray eventTypes = new JSONArray();
        if (view.isClickable()) {
            eventTypes.put(STRINGS[22]);
        }
        return eventTypes;
    }

    /**
     * A node absent from the hierarchy set re-applies its overrides, then every child is visited
     * with refreshFrozen false, so frozen descendants are skipped.
     */
    @Override
    public void refreshTree(boolean refreshFrozen, Set<CollectorHost> hierarchy) {
        if (frozen && !refreshFrozen)
            return;
        if (!hierarchy.contains(this)) {
            clearOverrides();
        }
        for (CollectorHost child : children) {
            child.refreshTree(false, hierarchy);
        }
    }

    /**
     * Despite the name, an empty exclusion set makes applyOverridesFor write every stored override
     * back to the view.
     */
    private void clearOverrides() {
        applyOverridesFor(Collections.<ViewBinding>emptySet());
    }

    /**
     * Writes each stored override not in except, but only where the view's current value differs.
     * If reading that value throws, the error is logged and the write still happens because
     * differs stays true. updating is saved and restored so nested calls keep the outer value, and
     * any throwable, checked or not, is rethrown unchecked.
     */
    void applyOverridesFor(Collection<ViewBinding> except) {
        try {
            dispatcher.beginUpdate();
            View view = viewRef.get();
            if (view == null) {
                return;
            }
            boolean was = updating;
            updating = true;
            try {
                if (!overrides.isEmpty()) {
                    for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : overrides.entrySet()) {
                        if (except.contains(entry.getKey())) continue;
                        @SuppressWarnings("rawtypes")
                        ViewBinding attributeWriter = entry.getKey();
                        boolean differs = true;
                        try {
                            differs = !JsonUtil.valuesEqual(attributeWriter.getValue(view), entry.getValue());
                        } catch (ApplyException e) {
                            Logger.error(TAG, STRINGS[20] + attributeWriter.getName(), e);
                        } catch (JSONException e) {
                            Logger.error(TAG, STRINGS[21] + attributeWriter.getName(), e);
                        }
                        if (differs) {
                            //noinspection unchecked
                            attributeWriter.setValue(view, entry.getValue());
                        }
                    }
                }
            } finally {
                updating = was;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Must run on the main thread. It posts a ReadPropertyTask only for a binding that has a
     * stored override and a live view.
     */
    private void applyOverride(ViewBinding<?, ?, ?> binding) {
        if (!DeviceInfo.isOnMainThread()) {
            throw new IllegalStateException(STRINGS[15]);
        }
        if (!overrides.containsKey(binding)) {
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        dispatcher.post(new ReadPropertyTask(this, binding, view));
    }

    /**
     * Posts an ApplyPropertiesTask to the view itself through the dispatcher; nothing is posted if
     * the view is gone.
     */
    private void registerListeners() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        dispatcher.postToView(view, new ApplyPropertiesTask(this, view));
    }

    /**
     * Applies the override and then reloads the node. The binding is removed from applying in
     * finally, so a throwing reload does not block later calls for it.
     */
    @Override
    public void onOverride(ViewBinding<?, ?, ?> binding, Method method) {
        if (updating || applying.contains(binding)) {
            return;
        }
        try {
            applying.add(binding);
            if( Flags.logOverrides ) {
                OverrideLogger.log(binding, method);
            }
            applyOverride(binding);
            reload();
        } finally {
            applying.remove(binding);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    /**
     * Passes the value of each descriptor of one type to the action runner; onStop does the same
     * for another type.
     */
    @Override
    public void onStart() {
        for(ActionDescriptor descriptor : descriptors) {
            if(descriptor.getType().equals(STRINGS[13])) {
                actionRunner.onStringValue(descriptor.getValue());
            }
        }
    }

    @Override
    public void onStop() {
        for(ActionDescriptor descriptor : descriptors) {
            if(descriptor.getType().equals(STRINGS[16])) {
                actionRunner.onStringValue(descriptor.getValue());
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable reaches callers unchanged. The return
        // type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
