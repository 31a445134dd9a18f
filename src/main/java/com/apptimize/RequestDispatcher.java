/*
 * Preloads resources for a variant. It gathers the variant's URLs from its resource store,
 * registers them, and submits a fetch task to the shared executor for each URL not already in the
 * downloads map. The completion callback runs at once when nothing needs fetching; otherwise each
 * fetch gets a FetchCallback, and all of them share one counter of outstanding fetches. preload
 * and preloadAllowingFailure differ only in the failure policy they pass to dispatch.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class RequestDispatcher implements AssetPreloader {
    private static final String tag;

    final LogTags2 userGroups;

    RequestDispatcher(final LogTags2 userGroups) {
        this.userGroups = userGroups;
    }

    @Override
    public void preload(final Variant variant, final CompletionCallback callback) {
        // ABORT: if collecting URLs fails, the callback is not run.
        this.dispatch(variant, callback, FailurePolicy.ABORT);
    }

    private ResourceStore resolveStore(final Variant variant) {
        return this.userGroups.storeProvider.get().lookup(variant.getStoreId());
    }

    private void submitFetch(final String url, final FetchListener fetchListener) {
        this.userGroups.executor.submit(new UrlFetchTask(this, url, fetchListener));
    }

    private void dispatch(final Variant variant, final CompletionCallback callback, final FailurePolicy failurePolicy) {
        // Variants other than ResourceVariant have nothing to fetch, so completion is reported
        // right away.
        if (!(variant instanceof ResourceVariant)) {
            callback.run();
            return;
        }
        Set<String> urls;
        try {
            urls = LogTags2.collectUrls((ResourceVariant)variant, this.resolveStore(variant));
        }
        catch (ReportingException ex) {
            Logger.reportFailure(LogTags2.TAG, RequestDispatcher.tag, ex);
            // Only CONTINUE still signals completion after a collection failure; under ABORT the
            // callback is skipped entirely.
            if (failurePolicy == FailurePolicy.CONTINUE) {
                callback.run();
            }
            return;
        }
        // Every collected URL is registered, including ones already present in downloads.
        this.userGroups.registerUrls(urls);
        // Works on a copy so that removing known URLs leaves the set returned by collectUrls,
        // which registerUrls received, unchanged.
        final HashSet<String> set = new HashSet<String>(urls);
        set.removeAll(this.userGroups.downloads.keySet());
        if (set.isEmpty()) {
            callback.run();
            return;
        }
        // Starts at the number of URLs still to fetch; for example, 5 collected URLs with 2
        // already in downloads gives 3. One instance is shared by every FetchCallback created in
        // this call.
        final AtomicInteger fetchesRemaining = new AtomicInteger(set.size());
        final Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            this.submitFetch(iterator.next(), new FetchCallback(this, fetchesRemaining, callback, failurePolicy));
            if (Build2.mode != 0) {
                break;
            }
        }
    }

    @Override
    public void preloadAllowingFailure(final Variant variant, final CompletionCallback callback) {
        // CONTINUE: a URL collection failure is reported and the callback still runs.
        this.dispatch(variant, callback, FailurePolicy.CONTINUE);
    }

    static {
        // Builds the reporting tag once at class load, before dispatch can use it.
        final char[] chars = "".toCharArray();
        // Each character is XOR-masked with a value that repeats every five positions.
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 59;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        tag = new String(chars).intern();
    }
}
