package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Experiment content matched to a node: the properties, models and actions for the node itself, and the
 * items still on their way to a descendant, each with the keys of the views between here and its target.
 */
class ViewState {
    private final List<List<AttributeSet>> paths = new ArrayList<List<AttributeSet>>();
    private final List<Object> pending = new ArrayList<Object>();
    private final List<PropertySpec> properties = new ArrayList<PropertySpec>();
    private final List<BaseJsonModel> models = new ArrayList<BaseJsonModel>();
    private final List<ActionDescriptor> descriptors = new ArrayList<ActionDescriptor>();

    static ViewState empty() {
        return new ViewState();
    }

    /** Adds a PropertySpec, BaseJsonModel or ActionDescriptor for the view the path leads to (empty: this node). */
    ViewState add(List<AttributeSet> path, Object item) {
        if (!path.isEmpty()) {
            paths.add(path);
            pending.add(item);
        } else if (item instanceof PropertySpec) {
            properties.add((PropertySpec) item);
        } else if (item instanceof BaseJsonModel) {
            models.add((BaseJsonModel) item);
        } else if (item instanceof ActionDescriptor) {
            descriptors.add((ActionDescriptor) item);
        }
        return this;
    }

    /** The state of a child: the pending items whose next key matches the child's key. */
    ViewState collect(AttributeSet key, ViewContext context) {
        ViewState child = new ViewState();
        for (int i = 0; i < paths.size(); i++) {
            List<AttributeSet> path = paths.get(i);
            if (path.get(0).matchCount(key, context) >= 0) {
                child.add(path.subList(1, path.size()), pending.get(i));
            }
        }
        return child;
    }

    boolean hasData() {
        return !paths.isEmpty() || !properties.isEmpty() || !models.isEmpty() || !descriptors.isEmpty();
    }

    List<BaseJsonModel> getModels() {
        return models;
    }

    List<ActionDescriptor> getDescriptors() {
        return descriptors;
    }

    Iterable<PropertySpec> getProperties() {
        return properties;
    }

    Integer getHash() {
        return Arrays.asList(paths, pending, properties, models, descriptors).hashCode();
    }
}
