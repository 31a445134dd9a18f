/*
 * Keeps a reference to the Core it was created for.
 */
package com.apptimize;

class ListenerOwner {
    final Core host;

    ListenerOwner(Core host) {
        this.host = host;
    }
}
