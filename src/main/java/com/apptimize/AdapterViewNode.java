/*
 * Represents an AdapterView in the ViewNode tree, holding the view weakly so a collected view
 * yields no children. Children come only from rows the AdapterView currently has attached, and
 * each is indexed by its adapter position rather than its slot. Clickable views report one
 * event-type tag, decoded once at class load.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewNode extends ViewNode {

    private final NodeFactory nodeFactory;
    private final WeakReference<AdapterView> adapterRef;
    private final static String clickableTag = decode("");

    public AdapterViewNode(AdapterView adapterView, CollectorHost source, Integer index, NodeFactory nodeFactory) {
        super(adapterView, source, index, nodeFactory);
        adapterRef = new WeakReference<AdapterView>(adapterView);
        this.nodeFactory = nodeFactory;
    }

    /**
     * XORs each character with a mask chosen by its position and interns the result, so the output
     * always has the input's length.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ maskFor(i));
        }
        return new String(chars).intern();
    }

    /**
     * Masks cycle every five characters: position 7 gives 7 % 5 = 2, which selects the third case.
     */
    private static int maskFor(int position) {
        switch (position % 5) {
            case 0:
                return 23;
            case 1:
                return 72;
            case 2:
                return 95;
            case 3:
                return 64;
            default:
                return 46;
        }
    }

    @Override
    protected List<ViewTarget> createChildren() {
        List<ViewTarget> children = new ArrayList<ViewTarget>();
        AdapterView adapterView = adapterRef.get();
        if (adapterView == null) {
            return children;
        }

        // Counts only attached child views, not the adapter's full item count, so off-screen items
        // get no node.
        int count = adapterView.getChildCount();

        // Each accepted child is indexed by its adapter position.
        for (int i = 0; i < count; ++i) {
            if (nodeFactory.accepts(adapterView.getChildAt(i))) {
                View child = adapterView.getChildAt(i);
                // For example, a recycled row at child slot 0 that shows item 40 receives index
                // 40.
                int modelIndex = adapterView.getPositionForView(child);
                children.add(nodeFactory.createAdapterChildNode(child, this, modelIndex));
            }
        }

        return children;
    }

    @Override
    protected JSONArray getEventTypes(View view) {
        JSONArray eventTypes = new JSONArray();
        if (view.isClickable()) {
            eventTypes.put(clickableTag);
        }
        return eventTypes;
    }

}
