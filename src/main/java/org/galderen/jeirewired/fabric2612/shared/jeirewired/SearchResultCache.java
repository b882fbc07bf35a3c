/*
 * Caches token search results in memory across up to three tiers, keyed by search id, generation,
 * prefix identity and token text. Result sets of up to 2,048 elements go to a 64-entry tier. Sets
 * of up to 16,384 go into the 32-entry compact tier as an IndexedSearchSnapshot when that tier
 * exists and a domain is given; otherwise they go to a 4-entry broad tier. Lookups try the small
 * tier, then the broad tier, then the compact tier, and report hits and misses to
 * SearchDiagnostics. Until initialize runs, get returns null and put stores nothing.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
     * Backs nextSearchId; the counter starts at zero, so the first id handed out is 1.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 64;
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * Each tier is read once into a local in get and put, so a concurrent initialize cannot swap a
     * tier halfway through a call.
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
        // The compact tier exists only when FocusedPass.ENABLED; when it is null, large result
        // sets fall back to the broad tier in put.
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
        // Tokens shorter than two characters are never looked up, matching the same cut-off in
        // put.
        if (current == null || !SearchDiagnostics.cacheEnabled() || token.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, token);
        Object cached = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        // Later tiers are consulted only after a miss in the earlier ones, so the first tier
        // holding the key wins.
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

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo token, Set<IListElement<?>> results) {
        put(searchId, generation, token, results, null);
    }

    public static void put(
            long searchId,
            long generation,
            ElementPrefixParser.TokenInfo token,
            Set<IListElement<?>> results,
            IListElement<?>[] domain
    ) {
        CacheRequest current = cache;
        // Sets over 16,384 elements are dropped, not cached; for example, 20,000 results return
        // here.
        if (current == null
            || !SearchDiagnostics.cacheEnabled()
            || token.token().length() < 2
            || results == null
            || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // A set of, say, 5,000 elements exceeds the small limit and is routed to the compact tier
        // if possible, otherwise to the broad tier.
        if (results.size() > SMALL_RESULT_LIMIT) {
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                // A null capture, like a missing domain, falls through to the broad tier.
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
        current.put(key(searchId, generation, token), results);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo token) {
        // For search 7, generation 3 and token "iron" the key is "7:3:<identity hash>:iron";
        // prefix infos are told apart by object identity, not equality.
        return searchId + ":" + generation + ":" + System.identityHashCode(token.prefixInfo()) + ":" + token.token();
    }
}
