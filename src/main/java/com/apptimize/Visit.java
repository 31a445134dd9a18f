/*
 * A config item of the visit kind; it adds no members to ConfigItem.
 */
package com.apptimize;

interface Visit extends ConfigItem {
}
