package com.apptimize;

import android.content.Context;

/** Holds the application context for code that has none at hand. */
final class AppContextHolder {
    private static final AppContextHolder instance = new AppContextHolder();
    private volatile Context context;

    static AppContextHolder getInstance() {
        return instance;
    }

    void init(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

}
