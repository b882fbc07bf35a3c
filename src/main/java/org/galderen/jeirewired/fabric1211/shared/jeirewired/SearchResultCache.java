/*
 * Caches the result set for each search token in up to three memory-only caches whose entries live
 * 45 seconds. Each key is built from the search id, the generation, the identity hash of the
 * token's prefix info and the token text. Until initialize runs, get returns null and put does
 * nothing. put routes a set by its size: at most 2048 elements go to the small cache, and up to
 * 16,384 go to the compact cache (when a domain is given) or the broad cache. Larger sets are
 * dropped. get probes the small, broad and compact caches in that order and reports each hit or
 * miss to SearchDiagnostics.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchResultCache {

    /**
     * Source of search ids; incrementAndGet makes the first id 1.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    /**
     * Result sets of this size or smaller are stored in the small cache.
     */
    static final int SMALL_RESULT_LIMIT = 2048;
    static final int SMALL_ENTRIES = 64;
    /**
     * Result sets larger than this are never cached.
     */
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;

    /**
     * The fields are volatile so other threads see caches published by initialize; each method
     * copies a field once into a local so it keeps working if the field changes meanwhile.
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
        // The compact cache exists only when FocusedPass.ENABLED; otherwise it stays null, and
        // large results fall back to broadCache in put.
        compactBroadCache = FocusedPass.ENABLED ? QuantifiedAPI.cache("jeirewired", "jei-compact-broad-search-v1")
            .memoryOnly()
            .ttl(Duration.ofSeconds(45))
            .maxEntries(COMPACT_BROAD_ENTRIES) : null;
    }

    public static long nextSearchId() {
        return SEARCH_IDS.incrementAndGet();
    }

    public static Set<IListElement<?>> get(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        // Tokens shorter than two characters are never stored by put, so they return at once
        // without counting a miss.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        // The supplier yields null, so a missing entry shows up as null and falls through to the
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
        if (cached == null) {
            SearchDiagnostics.cacheMiss();
            return null;
        }
        SearchDiagnostics.cacheHit();
        @SuppressWarnings("unchecked") Set<IListElement<?>> results = (Set<IListElement<?>>) cached;
        return results;
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo,
                           Set<IListElement<?>> results) {
        put(searchId, generation, tokenInfo, results, null);
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo,
                           Set<IListElement<?>> results, IListElement<?>[] domain) {
        CacheRequest current = cache;
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return;
        }
        // A null set is not stored, nor is a set of 20,000 elements, which is over 16,384.
        if (results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // A 5,000-element set lands here: it becomes a compact snapshot when possible, otherwise
        // it goes to broadCache.
        if (results.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                // If capture returns null, the set is stored whole in broadCache instead.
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
     * The identity hash separates prefix-info objects by instance rather than by equality, giving
     * keys shaped like "7:3:<hash>:iron".
     */
    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":"
            + tokenInfo.token();
    }
}
