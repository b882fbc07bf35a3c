/*
 * Caches the element sets produced by a search token in three memory-only tiers, each with a
 * 45-second lifetime. Results are keyed by search id, generation, the identity hash of the token's
 * prefix info and the token text. get tries the small tier, then the broad tier, then the compact
 * tier, and counts a hit or a miss. put picks one tier by result size. Until initialize has run,
 * the tier fields are null, so get returns null and put stores nothing.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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
     * Source of the ids returned by nextSearchId; the first id handed out is 1, and each id
     * becomes the first part of a cache key.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    /**
     * Result sets of up to this many elements go to the small tier. Larger sets, up to
     * BROAD_RESULT_LIMIT, go to the compact or broad tier. Anything above that is never stored.
     */
    static final int SMALL_RESULT_LIMIT = 2_048;
    static final int SMALL_ENTRIES = 64;
    static final int BROAD_RESULT_LIMIT = 16_384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;

    /**
     * These stay null until initialize runs. get and put read each one once into a local, so a
     * concurrent initialize cannot change a field between the null check and its use.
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
        // The compact tier exists only when FocusedPass.ENABLED is set. Otherwise it stays null,
        // and large result sets go straight to the broad tier.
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
    public static Set<IListElement<?>> get(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        // Tokens shorter than two characters bypass the cache. put applies the same rule, so such
        // entries are never written either.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        // A null from a tier, whether the key is absent or the supplier was used, moves the lookup
        // on to the next tier.
        Object value = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        if (value == null && broad != null) {
            value = broad.get(key, () -> null);
        }
        CacheRequest compact = compactBroadCache;
        if (value == null && compact != null) {
            value = compact.get(key, () -> null);
        }
        if (value == null) {
            SearchDiagnostics.cacheMiss();
            return null;
        }
        SearchDiagnostics.cacheHit();
        // The cast is unchecked. Whatever the answering tier held is returned as is.
        return (Set<IListElement<?>>) value;
    }

    public static void put(
            long searchId,
            long generation,
            ElementPrefixParser.TokenInfo tokenInfo,
            Set<IListElement<?>> results
    ) {
        // No domain is passed here, so a set above SMALL_RESULT_LIMIT cannot become a compact
        // snapshot and goes to the broad tier.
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
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2
                || results == null || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // Example: 5,000 results exceed 2,048. They are captured as a compact snapshot over the
        // domain when that tier exists and capture succeeds. Otherwise they go to the broad tier.
        // Exactly 2,048 results still go to the small tier.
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
            // The broad tier is the fallback when the compact tier is off, no domain was given, or
            // capture returned null.
            current = broadCache;
            if (current == null) {
                return;
            }
        }
        current.put(key(searchId, generation, tokenInfo), results);
        SearchDiagnostics.cacheStore();
    }

    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        // Example key: search 7, generation 3, token "iron" gives "7:3:<identity hash>:iron". Two
        // prefix-info objects with equal content usually hash differently, so their entries are
        // kept apart.
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
