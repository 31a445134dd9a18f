/*
 * Holds a single variant id, fixed at construction.
 */
package com.apptimize;

class VariantSession {
    final long variantId;

    VariantSession(long variantId) {
        this.variantId = variantId;
    }
}
