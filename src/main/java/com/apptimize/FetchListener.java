package com.apptimize;

import java.util.Set;

/** Outcome of downloading one resource list. */
interface FetchListener {
    void onFetched(String url, Set<String> values);

    void onFailed(String url);
}
