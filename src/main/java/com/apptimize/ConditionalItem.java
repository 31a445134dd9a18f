/*
 * A config item that also exposes a list of targeting conditions.
 */
package com.apptimize;

import java.util.List;

interface ConditionalItem extends ConfigItem {
    List<Condition> getConditions();
}
