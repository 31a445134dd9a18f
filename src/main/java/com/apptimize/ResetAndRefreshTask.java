/*
 * Clears the owner's pending field and then calls refresh, both while holding the owner's monitor,
 * so code that also locks the owner sees them as one step.
 */
package com.apptimize;

class ResetAndRefreshTask extends TaggedRunnable {
    final RefreshHolder holder;

    ResetAndRefreshTask(RefreshHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        synchronized (holder.owner) {
            holder.owner.pending = null;
            holder.owner.refresh();
        }
    }
}
