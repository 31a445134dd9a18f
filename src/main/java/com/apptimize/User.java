/*
 * A config item of the user kind; it adds no members to ConfigItem.
 */
package com.apptimize;

interface User extends ConfigItem {
}
