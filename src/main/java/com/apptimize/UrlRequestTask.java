/*
 * Starts a config fetch for each URL in the list, in list order, logging each URL before its
 * request. Each request gets a UrlRequestCallback that holds this task, and through it the
 * scheduler, the client and the URL hash. An empty list sends nothing.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

final class UrlRequestTask extends TaggedRunnable {
    private static final String logPrefix;
    final ConfigApiClient apiClient;
    final List urls;
    final String urlsHash;
    final PollScheduler scheduler;

    UrlRequestTask(final PollScheduler scheduler, final List urls, final ConfigApiClient apiClient, final String urlsHash) {
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Read once before the loop. When it is true, only the first URL is fetched.
        final boolean flag = ExperimentKey.branchFlag;
        final Iterator<String> iterator = this.urls.iterator();
        while (iterator.hasNext()) {
            final String url = iterator.next();
            Logger.verbose(PollScheduler.TAG, UrlRequestTask.logPrefix + url);
            // Each URL gets its own callback instance, and every one points back to this same
            // task.
            this.apiClient.fetchConfig(url, "", new UrlRequestCallback(this));
            if (flag) {
                break;
            }
        }
    }

    // Reverses the XOR obfuscation applied to the stored string.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The masks cycle every five characters: index 6 gives 6 % 5 = 1 and mask 111.
            switch (index % 5) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 49;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        logPrefix = decode("");
    }
}
