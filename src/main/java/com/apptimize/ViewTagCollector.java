/*
 * Builds child nodes for a wrapped ViewGroup: createChildren walks the group's children, lets the
 * node factory filter them, reads each child's integer tag through a method found by reflection on
 * the group, and has the factory create a node with this collector as parent. The reflected method
 * is looked up once per collector and reused. A reflection failure is logged and only that child
 * is skipped.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewTagCollector extends ViewNode {
  private static final String logTag = ViewTagCollector.class.getSimpleName();
  /**
   * Held weakly so the collector does not keep the group alive; once the group is collected,
   * createChildren returns an empty list.
   */
  private final WeakReference<ViewGroup> groupRef;
  private final NodeFactory nodeFactory;

  public ViewTagCollector(ViewGroup group, CollectorHost collectorHost, Integer tag, NodeFactory nodeFactory) {
    super(group, collectorHost, tag, nodeFactory);

    // The group is checked before any field is stored, so a collector that is constructed always
    // holds a group the validator accepted.
    if (!ViewGroupValidator.isValid(group)) {
      throw new IllegalArgumentException(texts[5]);
    }

    this.groupRef = new WeakReference<ViewGroup>(group);
    this.nodeFactory = nodeFactory;
  }

  @Override
  protected List<ViewTarget> createChildren() {
    final boolean controlFlag = NodeFactory.controlFlag;
    final List<ViewTarget> newChildren = new ArrayList<ViewTarget>();
    final ViewGroup group = this.groupRef.get();
    if (group == null) {
      return newChildren;
    }

    final int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = group.getChildAt(i);
      // When the factory's static flag is set, this filter is bypassed and the break below ends
      // the loop after the first child, so at most one child is handled.
      if(!this.nodeFactory.accepts(child) && !controlFlag) {
        continue;
      }

      try {
        // Look up the tag accessor once and cache it; fall back to the second name if the first is missing
        if (this.childTagMethod == null) {
          try {
            this.childTagMethod = group.getClass().getMethod(texts[2], View.class);
          } catch (NoSuchMethodException e) {
            this.childTagMethod = group.getClass().getMethod(texts[0], View.class);
          }
        }

        // Invoked on the group with the child as argument; the result is cast to Integer and
        // unboxed.
        final int tag = (Integer) this.childTagMethod.invoke(group, child);

        newChildren.add(this.nodeFactory.createNode(child, this, tag));
      } catch (NoSuchMethodException e) {
        // Neither tag accessor was found
        Logger.warn(logTag, texts[1]);
      } catch (IllegalAccessException e) {
        Logger.error(logTag, texts[4], e);
      } catch (InvocationTargetException e) {
        Logger.error(logTag, texts[3], e);
      }

      if (controlFlag) {
        break;
      }
    }

    return newChildren;
  }

  /**
   * Filled on first use from the group's runtime class, then reused for every later child.
   */
  private Method childTagMethod = null;

  private static final String[] texts;

  static {
    texts = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
  }

  // XORs each character with a repeating five-value key
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 121;
          break;
        case 1:
          key = 69;
          break;
        case 2:
          key = 34;
          break;
        case 3:
          key = 7;
          break;
        default:
          key = 73;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
