/*
 * Caches per-token search results in two memory-only QuantifiedAPI caches with a 45-second
 * time-to-live. The small cache holds up to 128 result sets of at most 2,048 elements. The broad
 * cache holds up to 8 sets of 2,049 to 16,384 elements, and larger sets are never stored.
 * initialize must run first; until it does, get and put do nothing. Lookups try the small cache,
 * then the broad one. Caching is skipped when the cache switch is off or the token is shorter than
 * two characters.
 */
package org.galderen.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchResultCache {
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 128;
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 8;
    /**
     * volatile so that other threads see the caches set by initialize. get and put read each field
     * into a local once.
     */
    private static volatile CacheRequest cache;
    private static volatile CacheRequest broadCache;

    private SearchResultCache() {
    }

    public static void initialize() {
        cache = QuantifiedAPI.cache("jeirewired", "jei-search-results-v2")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45))
                .maxEntries(SMALL_ENTRIES);
        // Larger result sets go to a separate cache that keeps only a few recent tokens.
        broadCache = QuantifiedAPI.cache("jeirewired", "jei-broad-search-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(45))
                .maxEntries(BROAD_ENTRIES);
    }

    public static long nextSearchId() {
        return SEARCH_IDS.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    public static Set<IListElement<?>> get(
            long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        // The loader yields null, so this call only looks up. A null answer counts as a miss, and
        // the broad cache is tried next.
        Object cached = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        if (cached == null && broad != null) {
            cached = broad.get(key, () -> null);
        }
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
            Set<IListElement<?>> results) {
        CacheRequest current = cache;
        // For example, 2,048 results go to the small cache, 5,000 to the broad cache, and 16,385
        // are not stored at all.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2
                || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // Results above the small limit are stored in the broad cache.
        if (results.size() > SMALL_RESULT_LIMIT) {
            current = broadCache;
            if (current == null) {
                return;
            }
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    /**
     * Builds "searchId:generation:prefixHash:token", for example "7:3:<hash>:iron". The identity
     * hash separates TokenInfo objects with different prefixInfo instances that share a token.
     */
    private static String key(
            long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        return searchId + ":" + generation + ":"
                + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
