/*
 * Keeps per-token search result sets in up to three memory-only QuantifiedAPI caches, each
 * expiring 45 seconds after an entry is stored. The small cache holds up to 64 sets of at most
 * 2,048 elements. The broad cache holds 4 larger sets. The compact cache holds 32
 * IndexedSearchSnapshot values and exists only when FocusedPass.ENABLED is set. put picks a cache
 * by result size. get checks the caches in that same order, and SearchDiagnostics counts each hit,
 * miss and store. Until initialize runs, get returns null and put stores nothing.
 */
package org.galderen.shared.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.forge1211.shared.jeirewired.FocusedPass;
import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchResultCache {
    /**
     * Shared by all threads; the first id handed out by nextSearchId is 1.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 64;
    /**
     * Result sets larger than this are never cached; sets between SMALL_RESULT_LIMIT and this go
     * to the compact or broad cache.
     */
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * Null until initialize; get and put read each field once into a local, so one call works with
     * a single instance even if initialize runs concurrently.
     */
    private static volatile CacheRequest cache;
    private static volatile CacheRequest broadCache;
    private static volatile CacheRequest compactBroadCache;

    private SearchResultCache() {
    }

    public static void initialize() {
        cache = QuantifiedAPI.cache("jeirewired", "jei-search-results-v2")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45))
                .maxEntries(SMALL_ENTRIES);
        broadCache = QuantifiedAPI.cache("jeirewired", "jei-broad-search-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45))
                .maxEntries(BROAD_ENTRIES);
        compactBroadCache = FocusedPass.ENABLED
                ? QuantifiedAPI.cache("jeirewired", "jei-compact-broad-search-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45))
                .maxEntries(COMPACT_BROAD_ENTRIES)
                : null;
    }

    public static long nextSearchId() {
        return SEARCH_IDS.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    public static Set<IListElement<?>> get(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        // Tokens shorter than two characters are never looked up, matching the guard in put; such
        // calls return null without counting a miss.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) return null;
        String key = key(searchId, generation, tokenInfo);
        // The supplier yields null, so a miss loads nothing and the lookup falls through to the
        // broad and then the compact cache.
        Object cached = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        if (cached == null && broad != null) cached = broad.get(key, () -> null);
        CacheRequest compact = compactBroadCache;
        if (cached == null && compact != null) cached = compact.get(key, () -> null);
        if (cached == null) {
            SearchDiagnostics.cacheMiss();
            return null;
        }
        SearchDiagnostics.cacheHit();
        return (Set<IListElement<?>>) cached;
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo, Set<IListElement<?>> results) {
        put(searchId, generation, tokenInfo, results, null);
    }

    public static void put(
            long searchId,
            long generation,
            ElementPrefixParser.TokenInfo tokenInfo,
            Set<IListElement<?>> results,
            IListElement<?>[] domain
    ) {
        CacheRequest current = cache;
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) return;
        // Example: 1,000 results skip the next block and go to the small cache; 3,000 results take
        // the large path; 20,000 results are dropped.
        if (results == null || results.size() > BROAD_RESULT_LIMIT) return;
        if (results.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            // The compact cache needs the domain array, which the four-argument overload passes as
            // null; large results from that overload always go to the broad cache.
            if (compact != null && domain != null) {
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                if (snapshot != null) {
                    compact.put(key(searchId, generation, tokenInfo), snapshot);
                    SearchDiagnostics.cacheStore();
                    return;
                }
            }
            // Reached when there is no compact cache, no domain, or capture returned null.
            current = broadCache;
            if (current == null) return;
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        // Example: search 7, generation 3 and token "ab" give "7:3:<identity hash>:ab". Equal
        // tokens under different prefix info instances usually get different keys.
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
