/*
 * Memoizes the result sets of search tokens in up to three memory-only caches whose entries expire
 * after 45 seconds, keyed by search id, generation, prefix identity and token text. put routes
 * each result set by size. Sets of up to 2048 results go to the small cache. Larger sets of up to
 * 16384 go to the compact cache as an index snapshot when possible, and otherwise to the broad
 * cache. Anything larger is not stored. get probes the small, broad and compact caches in that
 * order and reports a hit or miss to SearchDiagnostics. initialize must run first; before it, get
 * returns null and put stores nothing.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
     * Ids start at 1 and every call yields a new one, so entries stored under an older search id
     * are never matched by keys built with a newer id.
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

    /**
     * Replaces all three cache handles. The compact cache exists only when FocusedPass.ENABLED is
     * set, and get and put skip it while it is null.
     */
    public static void initialize() {
        // Small results are cheap entries. Broad results prefer compact index
        // snapshots when that cache is enabled.
        cache = QuantifiedAPI.cache("jeirewired", "jei-search-results-v2")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45L))
                .maxEntries(SMALL_ENTRIES);
        broadCache = QuantifiedAPI.cache("jeirewired", "jei-broad-search-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45L))
                .maxEntries(BROAD_ENTRIES);
        compactBroadCache = FocusedPass.ENABLED
                ? QuantifiedAPI.cache("jeirewired", "jei-compact-broad-search-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45L))
                .maxEntries(COMPACT_BROAD_ENTRIES)
                : null;
    }

    public static long nextSearchId() {
        return SEARCH_IDS.incrementAndGet();
    }

    /**
     * Returns null when caching is off or uninitialized, for tokens shorter than two characters
     * (which put never stores), and on a miss in every cache.
     */
    public static Set<IListElement<?>> get(
            long searchId,
            long generation,
            ElementPrefixParser.TokenInfo tokenInfo
    ) {
        CacheRequest current = cache;
        if (current == null || !SearchDiagnostics.cacheEnabled()) {
            return null;
        }
        if (tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        Object cached = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        if (cached == null && broad != null) {
            cached = broad.get(key, () -> null);
        }
        CacheRequest compact = compactBroadCache;
        if (cached == null && compact != null) {
            cached = compact.get(key, () -> null);
        }
        // A miss is counted only after all available caches have been probed.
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
        // No domain is passed, so a broad result from this overload always goes to the broad cache
        // rather than the compact one.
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
        // Nothing is stored for a token under two characters, a null set, or a set with more than
        // BROAD_RESULT_LIMIT entries.
        if (tokenInfo.token().length() < 2 || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // Example: 5000 results with a domain array are captured as an IndexedSearchSnapshot in
        // the compact cache. A null domain, a disabled compact cache or a null snapshot sends them
        // to the broad cache instead.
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
            // When broadCache is null, the broad result is dropped rather than placed in the small
            // cache.
            current = broadCache;
            if (current == null) {
                return;
            }
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    /**
     * For searchId 7, generation 3 and token "ab", the key is 7:3:<identity hash of
     * prefixInfo>:ab. Two distinct but equal prefix objects therefore usually get different keys.
     */
    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
