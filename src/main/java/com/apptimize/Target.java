/*
 * Config item that exposes its targeting conditions, its extra conditions and the elements of its
 * meta and settings blocks.
 */
package com.apptimize;

import java.util.List;

interface Target extends ConfigItem {
    List<Condition> getTargetConditions();

    Iterable<Condition> getExtraConditions();

    List<Element> getMetaElements();

    List<Element> getSettingsElements();
}
