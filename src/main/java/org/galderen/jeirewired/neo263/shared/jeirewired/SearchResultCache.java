/*
 * Caches search result sets for a token under a key built from a search id, a generation and the
 * token, across up to three memory caches picked by result size. initialize must run first; until
 * then get returns null and put stores nothing. put sends sets of up to 2048 elements to the small
 * cache. Larger sets, up to 16384, go to a compact snapshot cache when a domain is given and
 * FocusedPass is enabled, and otherwise to the broad cache. get checks the small cache first, then
 * broad, then compact.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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
     * Backs nextSearchId; it starts at 0, so the first id handed out is 1.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2048;
    static final int SMALL_ENTRIES = 64;
    static final int BROAD_RESULT_LIMIT = 16384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;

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
        // Left null when FocusedPass is disabled, which makes both get and put skip the compact
        // tier.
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

    public static Set<IListElement<?>> get(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        // Tokens shorter than two characters are never cached, so they return null here without
        // counting as a miss.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }

        String key = key(searchId, generation, tokenInfo);
        // Each lookup passes a loader that yields null, and a null result is treated as absent
        // from that tier.
        Object cached = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        if (cached == null && broad != null) {
            cached = broad.get(key, () -> null);
        }
        CacheRequest compact = compactBroadCache;
        if (cached == null && compact != null) {
            cached = compact.get(key, () -> null);
        }
        if (cached == null) {
            SearchDiagnostics.cacheMiss();
            return null;
        }
        SearchDiagnostics.cacheHit();
        @SuppressWarnings("unchecked")
        Set<IListElement<?>> results = (Set<IListElement<?>>) cached;
        return results;
    }

    public static void put(
            long searchId,
            long generation,
            ElementPrefixParser.TokenInfo tokenInfo,
            Set<IListElement<?>> results
    ) {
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
        if (current == null || !SearchDiagnostics.cacheEnabled()) {
            return;
        }
        // Sets larger than 16384 are not stored in any tier; a null set is ignored.
        if (tokenInfo.token().length() < 2 || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        if (results.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                // The compact tier stores a snapshot captured against the domain rather than the
                // set itself; if capture returns null, the set falls through to the broad cache.
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                if (snapshot != null) {
                    compact.put(key(searchId, generation, tokenInfo), snapshot);
                    SearchDiagnostics.cacheStore();
                    return;
                }
            }
            current = broadCache;
            if (current == null) {
                return;
            }
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        // Example: search id 7, generation 3 and token "ir" give "7:3:<identity hash>:ir". The
        // identity hash of the prefix info separates tokens parsed under different prefix info
        // objects, and a new search id or generation never matches older keys.
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
