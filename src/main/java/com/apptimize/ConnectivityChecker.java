package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has no network connection, so network work can be skipped. */
class ConnectivityChecker {
    private final Context context;

    ConnectivityChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean isOffline() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return manager != null && (info == null || !info.isConnected());
        } catch (SecurityException e) {
            // no ACCESS_NETWORK_STATE permission: assume online
            return false;
        }
    }
}
