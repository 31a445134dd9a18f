/*
 * A downloaded list is kept in downloads by URL. getGroups exposes it under a group name only once
 * its URL is registered and the store tree maps that name to it. handleFetched stores a result and
 * then tells every listener. getGroups walks the current store and all its nested stores on each
 * call. The preprocessor from getNotificationSource adds resource variants to the current store
 * and starts each variant's preload, then runs the next step only after every preload callback has
 * run.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The user groups: resource lists of user ids, each downloaded from its URL and kept for targeting.
 * Before a config is applied, the lists its variants name are added to the stores and preloaded.
 */
class LogTags2 implements UserInfo {
    static final String TAG = LogTags2.class.getSimpleName();
    static final String FETCH = TAG + "Fetch";

    /**
     * Read with get() at each use instead of being cached.
     */
    final AtomicReference<ResourceStore> storeProvider;
    final ExecutorService executor;
    final ConfigApiClient fetcher;
    /**
     * URL to downloaded members; a later download of the same URL replaces the earlier set.
     */
    final Map<String, Set<String>> downloads = new ConcurrentHashMap<>();
    /**
     * URLs whose downloads getGroups may expose; a list that is downloaded but not registered
     * stays hidden.
     */
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final List<UserGroupListener> listeners = new CopyOnWriteArrayList<>();
    private final AssetPreloader preloader = new RequestDispatcher(this);

    LogTags2(ResourceStore store, ExecutorService executor, ConfigApiClient fetcher) {
        this.storeProvider = new AtomicReference<>(store);
        this.executor = executor;
        this.fetcher = fetcher;
    }

    /** The download URLs of the lists a variant uses. */
    static Set<String> collectUrls(ResourceVariant variant, ResourceStore store) throws ReportingException {
        Set<String> urls = new HashSet<>();
        for (String name : variant.getResources()) {
            String url = store.urls.get(name);
            // One resource name without a URL aborts the whole call with ReportingException, so no
            // partial set is returned; names that share a URL add it once.
            if (url == null) {
                throw new ReportingException("unknown resource list: " + name);
            }
            urls.add(url);
        }
        return urls;
    }

    void registerUrls(Set<String> urls) {
        registered.addAll(urls);
    }

    void handleFetched(String url, Set<String> values) {
        // The list is stored before listeners are told, so a listener that calls getGroups already
        // sees it, provided its URL is registered.
        downloads.put(url, values);
        for (UserGroupListener listener : listeners) {
            listener.onGroupsChanged();
        }
    }

    void addListener(UserGroupListener listener) {
        listeners.add(listener);
    }

    /** Group name to members, for the registered lists downloaded so far. */
    Map<String, Set<String>> getGroups() {
        Map<String, Set<String>> groups = new HashMap<>();
        addGroups(storeProvider.get(), groups);
        return groups;
    }

    /** The store's lists and those of the stores kept under it. */
    private void addGroups(ResourceStore store, Map<String, Set<String>> groups) {
        for (Map.Entry<String, String> entry : store.urls.entrySet()) {
            Set<String> members = downloads.get(entry.getValue());
            // Both conditions must hold. For example, a store mapping "beta" to URL U shows beta
            // only after handleFetched(U, members) and after a registerUrls call that includes U.
            if (members != null && registered.contains(entry.getValue())) {
                groups.put(entry.getKey(), members);
            }
        }
        // Nested stores are walked after the parent's own entries, so a group name also defined in
        // a child takes the child's members.
        for (ResourceStore child : store.stores.values()) {
            addGroups(child, groups);
        }
    }

    @Override
    public Map<String, Set<String>> getAttributes() {
        return getGroups();
    }

    UserInfo getGroupStore() {
        return this;
    }

    /** Config preprocessor that preloads the lists of the config's variants, then runs the next step. */
    Listener getNotificationSource() {
        return new Listener() {
            @Override
            public void process(SerializedAction action, final TaggedRunnable next) {
                List<Variant> variants = action instanceof ExperimentConfig ? ((ExperimentConfig) action).getVariants() : null;
                // With no variants there is nothing to wait for, so the chain goes on at once; an
                // action that is not an ExperimentConfig gives null and is handled the same way.
                if (variants == null || variants.isEmpty()) {
                    next.run();
                    return;
                }
                // One count per variant, resource or not, since every variant is preloaded.
                final AtomicInteger left = new AtomicInteger(variants.size());
                for (Variant variant : variants) {
                    if (variant instanceof ResourceVariant) {
                        ((ResourceVariant) variant).addTo(storeProvider.get());
                    }
                    preloader.preloadAllowingFailure(variant, new CompletionCallback() {
                        @Override
                        public void run() {
                            // Only the callback that brings the count to zero runs next, so next
                            // runs once. For example, with three variants the third completion
                            // runs it.
                            if (left.decrementAndGet() == 0) {
                                next.run();
                            }
                        }
                    });
                }
            }
        };
    }
}
