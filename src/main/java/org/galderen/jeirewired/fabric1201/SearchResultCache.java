/*
 * Caches the element set found for one search token, under a key built from a search id, a
 * generation number, the prefix info's identity hash and the token text. initialize must run
 * first; until it does, get returns null and put does nothing. Stored sets are routed by size to
 * one of the two caches, and lookups try the small cache first, then the broad one.
 */
package org.galderen.jeirewired.fabric1201;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

/**
 * Caches per-token search results in memory. Small result sets and broad
 * result sets are kept in separate bounded caches with a finite TTL.
 */
public final class SearchResultCache {
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 128;
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 8;
    private static volatile CacheRequest cache;
    private static volatile CacheRequest broadCache;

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
    }

    /**
     * Ids start at 1 and increase by one per call across all threads.
     */
    public static long nextSearchId() {
        return SEARCH_IDS.incrementAndGet();
    }

    public static Set<IListElement<?>> get(long searchId, long generation,
            ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        // The volatile field is read once into a local. A single-character token, a disabled cache
        // or an uninitialised cache returns null, just as a miss does.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        // The loader yields null; a null result here falls through to the broad cache.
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
        @SuppressWarnings("unchecked")
        Set<IListElement<?>> results = (Set<IListElement<?>>) cached;
        return results;
    }

    public static void put(long searchId, long generation,
            ElementPrefixParser.TokenInfo tokenInfo,
            Set<IListElement<?>> results) {
        CacheRequest current = cache;
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2
                || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // For example, 5,000 results go to the broad cache and 1,000 go to the small one, while
        // more than 16,384 results are not cached at all.
        if (results.size() > SMALL_RESULT_LIMIT) {
            current = broadCache;
            if (current == null) {
                return;
            }
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation,
            ElementPrefixParser.TokenInfo tokenInfo) {
        // identityHashCode tells prefix info objects apart by instance, not by content; the token
        // comes last, so colons inside it cannot shift the other fields.
        return searchId + ":" + generation + ":"
                + System.identityHashCode(tokenInfo.prefixInfo()) + ":"
                + tokenInfo.token();
    }
}
