/*
 * A Visitable element of a config; it declares no members itself.
 */
package com.apptimize;

interface ConfigItem extends Visitable {
}
