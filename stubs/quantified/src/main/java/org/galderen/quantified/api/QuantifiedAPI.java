package org.galderen.quantified.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Quantified API, the maker's own library, which is not served: a small working
 * replacement of the members the mod calls. A mod registers first; caches and parallel work are
 * refused for a mod id that never registered.
 */
public final class QuantifiedAPI {
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private QuantifiedAPI() {
    }

    public static void registerV2(String modId, String displayName, String version) {
        REGISTERED.add(modId);
    }

    /**
     * A named cache owned by the mod; configure it with memoryOnly, ttl and maxEntries.
     */
    public static CacheRequest cache(String modId, String name) {
        requireRegistered(modId);
        return new CacheRequest(modId + ":" + name);
    }

    /**
     * Named parallel work owned by the mod, run on at most maxParallelism workers at once.
     */
    public static ParallelRequest parallel(String modId, String name) {
        requireRegistered(modId);
        return new ParallelRequest(modId + ":" + name);
    }

    private static void requireRegistered(String modId) {
        if (!REGISTERED.contains(modId)) {
            throw new IllegalStateException("Quantified API: mod " + modId + " must call registerV2 first");
        }
    }
}
