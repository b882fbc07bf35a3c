/*
 * Caches search result sets per search token in up to three memory-only caches. Each cache has a
 * 45-second lifetime, and the cache used depends on how many results there are. Sets of up to 2048
 * results go into the small cache. Larger sets, up to 16384, are stored as a compact snapshot when
 * that cache exists and a domain array is given, and otherwise go into the broad cache. Until
 * initialize runs, the small cache is null, so get and put return early. get tries the small,
 * broad and compact caches in that order under one key and reports each hit or miss to
 * SearchDiagnostics.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
     * incrementAndGet makes the first id 1 and keeps ids unique across threads. A new id gives
     * keys that match no earlier entry.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2048;
    static final int SMALL_ENTRIES = 64;
    static final int BROAD_RESULT_LIMIT = 16384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * These fields are volatile because initialize may replace them while searches run. get and
     * put copy each field into a local first, so the null check and the use see the same object.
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
        // The compact cache exists only when FocusedPass.ENABLED is set. When it is null, put
        // stores large result sets in the broad cache instead.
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

    public static Set<IListElement<?>> get(long searchId, long generation, ElementPrefixParser.TokenInfo token) {
        CacheRequest current = cache;
        // Tokens shorter than two characters are never looked up, and put applies the same rule,
        // so they are never stored either.
        if (current == null || !SearchDiagnostics.cacheEnabled() || token.token().length() < 2) {
            return null;
        }

        String key = key(searchId, generation, token);
        // The supplier returns null, so a lookup computes nothing here, and this code treats a
        // null result as a miss.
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

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo token,
                           Set<IListElement<?>> resultSet) {
        put(searchId, generation, token, resultSet, null);
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo token,
                           Set<IListElement<?>> resultSet, IListElement<?>[] domain) {
        CacheRequest current = cache;
        // Null result sets and sets larger than BROAD_RESULT_LIMIT (16384) are not cached at all,
        // so a later get for that key misses.
        if (current == null || !SearchDiagnostics.cacheEnabled() || token.token().length() < 2 ||
                resultSet == null || resultSet.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // Example: 5000 results exceed 2048, so put first tries a compact snapshot. If there is no
        // compact cache, no domain, or capture returns null, the set goes to the broad cache. If
        // the broad cache is null, nothing is stored.
        if (resultSet.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, resultSet);
                if (snapshot != null) {
                    compact.put(key(searchId, generation, token), snapshot);
                    SearchDiagnostics.cacheStore();
                    return;
                }
            }
            current = broadCache;
            if (current == null) {
                return;
            }
        }
        current.put(key(searchId, generation, token), resultSet);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo token) {
        // Example: search id 7, generation 3, a prefix-info identity hash of 12345 and token "ir"
        // give "7:3:12345:ir". Because the hash is based on identity, an equal but distinct
        // prefix-info object usually produces a different key.
        return searchId + ":" + generation + ":" + System.identityHashCode(token.prefixInfo()) +
                ":" + token.token();
    }
}
