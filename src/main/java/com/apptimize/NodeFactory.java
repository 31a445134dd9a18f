package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the nodes that mirror the app's views, one per view while the view lives, and passes the
 * setter hooks of the binding registry on to the node of the view concerned.
 */
class NodeFactory {
    static boolean controlFlag;
    private final ViewBindingRegistry attributeReader;
    private final Scheduler dispatcher;
    private final ValueReceiver actionRunner;
    final Map<View, ViewTarget> nodes = Collections.synchronizedMap(new WeakHashMap<View, ViewTarget>());

    NodeFactory(ViewBindingRegistry attributeReader, Scheduler dispatcher, ValueReceiver actionRunner) {
        this.attributeReader = attributeReader;
        this.dispatcher = dispatcher;
        this.actionRunner = actionRunner;
        attributeReader.setListener(this);
    }

    ViewBindingRegistry getAttributeReader() {
        return attributeReader;
    }

    Scheduler getDispatcher() {
        return dispatcher;
    }

    ValueReceiver getActionRunner() {
        return actionRunner;
    }

    boolean accepts(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    /** Mirrors a window's root view under root; the tree follows every layout pass of the window. */
    ViewTarget attach(View rootView, CollectorHost root) {
        final ViewTarget node = createNode(rootView, root, 0);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dispatcher.post(new NodeUpdateTask(NodeFactory.this, node));
            }
        });
        return node;
    }

    /** The node of the view: a new one is built on the dispatcher, a known one takes its new place and rebuilds its children. */
    ViewTarget createNode(View view, CollectorHost parent, int index) {
        ViewTarget node = nodes.get(view);
        if (node != null) {
            node.update(parent, index);
            dispatcher.post(new NodeUpdateTask(this, node));
            return node;
        }
        if (view instanceof AdapterView) {
            AdapterViewNode adapterNode = new AdapterViewNode((AdapterView) view, parent, index, this);
            Adapter adapter = ((AdapterView) view).getAdapter();
            if (adapter != null) {
                adapter.registerDataSetObserver(new AdapterViewBinder(adapterNode, dispatcher));
            }
            node = adapterNode;
        } else if (view instanceof ViewGroup && ViewGroupValidator.isValid((ViewGroup) view)) {
            node = new ViewTagCollector((ViewGroup) view, parent, index, this);
        } else {
            node = new ViewNode(view, parent, index, this);
        }
        nodes.put(view, node);
        dispatcher.post(new NodeInitTask(this, node));
        return node;
    }

    ViewTarget createAdapterChildNode(View view, AdapterViewNode parent, int position) {
        return createNode(view, parent, position);
    }

    /** Runs the start actions of every node, e.g. when the activity starts. */
    void onStart() {
        for (ViewTarget node : new ArrayList<ViewTarget>(nodes.values())) {
            dispatcher.post(new NodeDispatchTask(this, node));
        }
    }

    /** The app called a bound setter on view. */
    void onOverride(View view, ViewBinding<?, ?, ?> binding, Method method) {
        ViewTarget node = nodes.get(view);
        if (node != null) {
            node.onOverride(binding, method);
        }
    }
}
