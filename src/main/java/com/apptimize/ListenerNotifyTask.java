/*
 * Calls invoke on ActionCallback entries in the store's experimentListeners, on the main thread
 * where ListenerDispatchTask posts it.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifyTask extends TaggedRunnable {
    final ListenerDispatchTask dispatch;

    ListenerNotifyTask(ListenerDispatchTask dispatch) {
        this.dispatch = dispatch;
    }

    @Override
    public void run() {
        // Read once before the loop; when it is nonzero, only the first listener is invoked.
        int flowValue = FlowFlag.value;
        for (Iterator iter = dispatch.store.experimentListeners.iterator(); iter.hasNext(); ) {

            ActionCallback action = (ActionCallback) iter.next();
            action.invoke();
            if (flowValue != 0) {
                break;
            }
        }
    }
}
