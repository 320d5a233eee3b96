/*
 * Process-wide registry of per-request state. get creates an entry on first use atomically through
 * the concurrent map, so every caller for one id shares the same Entry; this class never removes
 * entries.
 */
package com.fyber.inneractive.sdk.tracking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the state of each ad request by its id. */
public final class AdTracker {
    private static final AdTracker INSTANCE = new AdTracker();

    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

    public static AdTracker getInstance() {
        return INSTANCE;
    }

    public Entry get(String requestId) {
        return entries.computeIfAbsent(requestId, id -> new Entry());
    }

    public static final class Entry {
        public volatile boolean cancelled;

        public void markCancelled() {
            cancelled = true;
        }
    }
}
