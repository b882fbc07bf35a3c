/*
 * Caches JEI search results for one token in up to three memory-only caches, each with a 45-second
 * TTL: a 64-entry cache for small result sets, a 4-entry cache for broad ones, and a 32-entry
 * cache of compact snapshots that exists only when FocusedPass.ENABLED is set. initialize must run
 * first, because get and put do nothing while the small cache is null. put picks one cache from
 * the result size. get looks in the small, broad and compact caches in that order. Keys combine
 * the search id, the generation, the prefix info's identity hash and the token text.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.FocusedPass;
import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchResultCache {
    /**
     * Shared counter for nextSearchId; the first id handed out is 1.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    /**
     * Sets of up to 2,048 results go to the small cache; sets of 2,049 to 16,384 go to the compact
     * or broad cache; larger sets are never stored.
     */
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 64;
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * These stay null until initialize runs. get and put read each field once into a local, so a
     * concurrent initialize cannot swap a cache halfway through a call.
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
        // With the focused pass disabled, this stays null and every large result set falls through
        // to broadCache in put.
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
    public static Set<IListElement<?>> get(
            long searchId,
            long generation,
            ElementPrefixParser.TokenInfo tokenInfo
    ) {
        CacheRequest current = cache;
        // Tokens shorter than two characters are never looked up or stored. A null return tells
        // the caller to run the search itself.
        if (current == null
                || !SearchDiagnostics.cacheEnabled()
                || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        // The loader given here yields null, so a miss computes nothing and falls through to the
        // next cache.
        Object cached = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        if (cached == null && broad != null) {
            cached = broad.get(key, () -> null);
        }
        CacheRequest compact = compactBroadCache;
        if (cached == null && compact != null) {
            cached = compact.get(key, () -> null);
        }
        // A hit or a miss is counted once per call, after all three caches have been tried.
        if (cached == null) {
            SearchDiagnostics.cacheMiss();
            return null;
        }
        SearchDiagnostics.cacheHit();
        return (Set<IListElement<?>>) cached;
    }

    public static void put(
            long searchId,
            long generation,
            ElementPrefixParser.TokenInfo tokenInfo,
            Set<IListElement<?>> results
    ) {
        // With no domain array, a large set cannot be compacted and goes straight to broadCache.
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
        if (current == null
                || !SearchDiagnostics.cacheEnabled()
                || tokenInfo.token().length() < 2
                || results == null
                || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // Example: 10,000 results exceed 2,048, so they go to the compact cache when it exists and
        // a domain is given, and to broadCache otherwise.
        if (results.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                // A null capture falls through to broadCache, so the set is still stored.
                if (snapshot != null) {
                    compact.put(key(searchId, generation, tokenInfo), snapshot);
                    SearchDiagnostics.cacheStore();
                    return;
                }
            }
            // Reassigning current sends the final put below into broadCache instead of the small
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
     * Example: search 7, generation 3, prefix info with identity hash h and token "ab" give
     * "7:3:h:ab". A different prefixInfo object with equal contents therefore produces a different
     * key.
     */
    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        return searchId + ":" + generation + ":"
                + System.identityHashCode(tokenInfo.prefixInfo()) + ":"
                + tokenInfo.token();
    }
}
