/*
 * Receives messages on the given looper and reposts each one through MainThread.post under
 * Dispatcher's tag.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//Hands each message to a HandleMessageTask
class MessageHandler extends Handler
{
    final Dispatcher dispatcher;

    MessageHandler(Dispatcher dispatcher, Looper looper) {
        super(looper);
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleMessage(Message msg) {
        MainThread.post(Dispatcher.TAG, new HandleMessageTask(this, msg));
    }

    /**
     * Gives the task a way to reach Handler's default handleMessage, which the override bypasses.
     */
    void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
