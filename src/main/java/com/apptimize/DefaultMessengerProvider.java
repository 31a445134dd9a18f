package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** Service side before ApptimizeManager.start and outside the service process: no messenger, messages are dropped. */
class DefaultMessengerProvider implements MessengerProvider {
    @Override
    public Messenger getMessenger() {
        return null;
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public void sendMessage(Message msg) {
    }

    @Override
    public void recordMetric(String name, long value) {
    }
}
