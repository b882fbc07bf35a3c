/*
 * Caches search result sets for single tokens, spread over up to three caches by result size.
 * initialize must run first; until then get returns null and put does nothing. get looks up one
 * key in the small, broad and compact caches in that order, and counts one hit or one miss per
 * call. put stores small sets in the small cache. Mid-sized sets go to the compact cache as an
 * IndexedSearchSnapshot when possible, otherwise to the broad cache, and larger sets are not
 * stored.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

public final class SearchResultCache {
    /**
     * The counter starts at 0 and is incremented before it is read, so the first nextSearchId call
     * returns 1.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2048;
    static final int SMALL_ENTRIES = 64;
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    private static volatile CacheRequest cache;
    private static volatile CacheRequest broadCache;
    private static volatile CacheRequest compactBroadCache;

    private SearchResultCache() {
    }

    /**
     * The compact cache exists only when FocusedPass.ENABLED is true; otherwise it stays null and
     * mid-sized results fall back to the broad cache.
     */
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
        // Each volatile field is read once into a local, so a concurrent initialize cannot swap it
        // between the null check and the lookup.
        CacheRequest current = cache;
        // Tokens shorter than two characters, such as a single letter, are neither looked up nor
        // counted as a miss, which matches the same guard in put.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }

        String key = key(searchId, generation, tokenInfo);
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

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo,
            Set<IListElement<?>> results) {
        put(searchId, generation, tokenInfo, results, null);
    }

    public static void put(
            long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo, Set<IListElement<?>> results,
            IListElement<?>[] domain
    ) {
        CacheRequest current = cache;
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2
                || results == null || results.size() > BROAD_RESULT_LIMIT) return;
        // Example: 3000 results exceed SMALL_RESULT_LIMIT, so they go to the compact cache when a
        // domain is given and capture succeeds, otherwise to the broad cache; 20000 results have
        // already returned above.
        if (results.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                if (snapshot != null) {
                    compact.put(key(searchId, generation, tokenInfo), snapshot);
                    SearchDiagnostics.cacheStore();
                    return;
                }
            }
            current = broadCache;
            if (current == null) return;
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        // The key layout is searchId:generation:identity hash of prefixInfo:token, so search 7,
        // generation 3 and token iron give 7:3:<hash>:iron; a different prefixInfo object yields a
        // different key even if its contents are equal.
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":"
                + tokenInfo.token();
    }
}
