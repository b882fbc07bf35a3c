/*
 * Caches per-token search results in up to three memory-only stores with a 45-second lifetime.
 * Each entry is keyed by search id, generation, prefix identity and token text. initialize must
 * run before get or put do anything, because both return early while the small store is null. put
 * routes a result by its size: up to 2,048 elements go to the small store, and larger sets up to
 * 16,384 go to the compact store as an IndexedSearchSnapshot when a domain array is given,
 * otherwise to the broad store. get checks the small, broad and compact stores in that order and
 * records a hit or a miss.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.IndexedSearchSnapshot;
import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchResultCache {
    /**
     * Source of ids for nextSearchId; incrementAndGet makes the first id 1 and keeps ids distinct
     * across threads.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 64;
    // Results larger than the small limit go to a separate, smaller store (or the compact
    // indexed store when available) so broad queries can still be cached.
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * Set by initialize and copied into a local at the start of each call, so one call works
     * against a single reference; a null store is treated as unavailable.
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
        // The compact store exists only when FocusedPass.ENABLED is set; otherwise it stays null
        // and put stores large results in the broad store instead.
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
        // Single-character tokens are skipped here and in put alike, and the early return does not
        // count as a cache miss.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        // The loader supplies null, so an absent key reads as null and the lookup falls through to
        // the next store.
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
        // Null results, tokens shorter than two characters and sets over 16,384 elements are not
        // stored at all.
        if (current == null || !SearchDiagnostics.cacheEnabled()
                || tokenInfo.token().length() < 2
                || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // Example: 5,000 results exceed 2,048, so they try the compact store when a domain array
        // was passed and otherwise the broad store; 1,500 results skip this block and go to the
        // small store.
        if (results.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                // A null snapshot from capture falls through to the broad store below.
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

    /**
     * Example: search 7, generation 3 and token "ab" give "7:3:<identity hash>:ab", so a new
     * search id or generation produces a key that does not match earlier entries.
     */
    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        // The prefix info is keyed by identity so different prefixes with the same token do not share a result.
        return searchId + ":" + generation + ":"
                + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
