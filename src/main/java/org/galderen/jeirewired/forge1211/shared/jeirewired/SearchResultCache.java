/*
 * Caches search result sets in up to three memory-only caches, each with a 45-second lifetime,
 * under a key built from search id, generation, the identity of the token's prefix info and the
 * token text. Until initialize has run, get returns null and put stores nothing. put routes a set
 * by size: up to 2048 entries go to the small cache; up to 16384 go to the compact cache as a
 * captured snapshot when that cache exists, a domain is given and capture succeeds, and to the
 * broad cache otherwise; larger sets are not cached. get tries the small, broad and compact caches
 * in that order and records a hit or a miss.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchResultCache {
    /**
     * Shared counter for nextSearchId; the first id handed out is 1, and ids are unique across
     * threads.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2048;
    static final int SMALL_ENTRIES = 64;
    static final int BROAD_RESULT_LIMIT = 16384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * Volatile so that the references assigned by initialize are seen by other threads; get and
     * put each read a field once into a local and use only that copy.
     */
    private static volatile CacheRequest cache;
    private static volatile CacheRequest broadCache;
    private static volatile CacheRequest compactBroadCache;

    private SearchResultCache() {
    }

    public static void initialize() {
        cache = QuantifiedAPI.cache("jeirewired", "jei-search-results-v2").memoryOnly().ttl(Duration.ofSeconds(45)).maxEntries(SMALL_ENTRIES);
        broadCache = QuantifiedAPI.cache("jeirewired", "jei-broad-search-results-v1").memoryOnly().ttl(Duration.ofSeconds(45)).maxEntries(BROAD_ENTRIES);
        // Left null when FocusedPass is disabled, so put sends mid-sized sets to the broad cache
        // instead.
        compactBroadCache = FocusedPass.ENABLED ? QuantifiedAPI.cache("jeirewired", "jei-compact-broad-search-v1").memoryOnly().ttl(Duration.ofSeconds(45)).maxEntries(COMPACT_BROAD_ENTRIES) : null;
    }

    public static long nextSearchId() {
        return SEARCH_IDS.incrementAndGet();
    }

    public static Set<IListElement<?>> get(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        // Tokens shorter than two characters are never looked up, and put rejects the same tokens,
        // so they can never produce a hit.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        @SuppressWarnings("unchecked")
        Set<IListElement<?>> cached = (Set<IListElement<?>>) current.get(key, () -> null);
        CacheRequest broad = broadCache;
        if (cached == null && broad != null) {
            @SuppressWarnings("unchecked") Set<IListElement<?>> broadCached = (Set<IListElement<?>>) broad.get(key, () -> null);
            cached = broadCached;
        }
        CacheRequest compact = compactBroadCache;
        if (cached == null && compact != null) {
            @SuppressWarnings("unchecked") Set<IListElement<?>> compactCached = (Set<IListElement<?>>) compact.get(key, () -> null);
            cached = compactCached;
        }
        if (cached == null) {
            SearchDiagnostics.cacheMiss();
            return null;
        }
        SearchDiagnostics.cacheHit();
        return cached;
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo, Set<IListElement<?>> results) {
        put(searchId, generation, tokenInfo, results, null);
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo, Set<IListElement<?>> results, IListElement<?>[] domain) {
        CacheRequest current = cache;
        // Sets larger than 16384 entries are dropped here, before any cache is chosen.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2 || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // For example, a 3000-entry set skips the small cache and goes to the compact cache if
        // possible, otherwise to the broad cache.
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
            // Fallback for mid-sized sets; if the broad cache is missing as well, the set is not
            // stored at all.
            current = broadCache;
            if (current == null) {
                return;
            }
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        // Example: search 7, generation 3 and token "ab" give "7:3:<identity hash>:ab", so only
        // the same prefix info instance, not an equal one, normally matches.
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
