/*
 * Caches search result sets in three memory-only QuantifiedAPI tiers, each with a 45-second
 * lifetime, and picks the tier by result size. Until initialize runs, every get returns null and
 * every put does nothing. Results of up to 2,048 elements go to the small tier. Results of up to
 * 16,384 go to the compact tier as indexed snapshots when a domain is supplied, and otherwise to
 * the broad tier. The get method checks the small tier, then the broad tier, then the compact
 * tier. Keys join the search id, generation, prefix-info identity hash and token, so entries from
 * another search id or generation never match.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchResultCache {
    /**
     * Incremented atomically, so the first id handed out is 1 and concurrent callers never share
     * one.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    /**
     * Results above this size skip the small tier and go to the compact or broad tier.
     */
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 64;
    /**
     * Results above this size are never stored in any tier.
     */
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    /**
     * Entry cap of the compact tier, which is created only when FocusedPass.ENABLED is true.
     */
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * The volatile tier fields are read once into locals, so each call works against one
     * consistent reference even if initialize runs concurrently.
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
        // With the focused pass disabled this tier stays null, and both get and put skip it.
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

    public static Set<IListElement<?>> get(
        long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo
    ) {
        var current = cache;
        // Tokens shorter than two characters are neither looked up nor stored; the null return is
        // the same as a miss.
        if (current == null || !SearchDiagnostics.cacheEnabled()
            || tokenInfo.token().length() < 2) {
            return null;
        }
        var key = key(searchId, generation, tokenInfo);
        // The loader supplies null, so absence is reported as null instead of being computed here.
        var cached = current.get(key, () -> null);
        var broad = broadCache;
        if (cached == null && broad != null) {
            cached = broad.get(key, () -> null);
        }
        var compact = compactBroadCache;
        if (cached == null && compact != null) {
            cached = compact.get(key, () -> null);
        }
        if (cached == null) {
            SearchDiagnostics.cacheMiss();
            return null;
        }
        SearchDiagnostics.cacheHit();
        // The cast is unchecked; the value is whatever put stored under this key.
        @SuppressWarnings("unchecked")
        var results = (Set<IListElement<?>>) cached;
        return results;
    }

    public static void put(
        long searchId,
        long generation,
        ElementPrefixParser.TokenInfo tokenInfo,
        Set<IListElement<?>> results
    ) {
        // Without a domain the compact tier cannot be used, so large results fall back to the
        // broad tier.
        put(searchId, generation, tokenInfo, results, null);
    }

    public static void put(
        long searchId,
        long generation,
        ElementPrefixParser.TokenInfo tokenInfo,
        Set<IListElement<?>> results,
        IListElement<?>[] domain
    ) {
        var current = cache;
        if (current == null || !SearchDiagnostics.cacheEnabled()
            || tokenInfo.token().length() < 2
            || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // Example: 1,000 results go to the small tier, while 5,000 results try the compact tier
        // first and fall back to the broad tier.
        if (results.size() > SMALL_RESULT_LIMIT) {
            var compact = compactBroadCache;
            if (compact != null && domain != null) {
                var indexed = IndexedSearchSnapshot.capture(domain, results);
                // capture may return null, in which case the results go to the broad tier instead.
                if (indexed != null) {
                    compact.put(key(searchId, generation, tokenInfo), indexed);
                    SearchDiagnostics.cacheStore();
                    return;
                }
            }
            current = broadCache;
            // initialize assigns the broad tier after the small one, so during a concurrent
            // initialize large results may be dropped here.
            if (current == null) {
                return;
            }
        }
        current.put(
            key(searchId, generation, tokenInfo), results
        );
        SearchDiagnostics.cacheStore();
    }

    private static String key(
        long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo
    ) {
        // Example: search 7, generation 3, identity hash 12345 and token "ab" give "7:3:12345:ab";
        // prefix infos are told apart by instance, not by equality.
        return searchId + ":" + generation + ":"
            + System.identityHashCode(tokenInfo.prefixInfo()) + ":"
            + tokenInfo.token();
    }
}
