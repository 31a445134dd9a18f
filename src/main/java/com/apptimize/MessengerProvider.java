package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** The service side of the process link as ApptimizeManager sees it. */
interface MessengerProvider {
    Messenger getMessenger();

    void handleMessage(Message msg);

    void sendMessage(Message msg);

    void recordMetric(String name, long value);
}
