/*
 * Keeps a reference to the Core it was created for.
 */
package com.apptimize;

class ItemEventListener {
    final Core host;

    ItemEventListener(Core host) {
        this.host = host;
    }
}
