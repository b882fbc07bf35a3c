/*
 * Caches the element sets produced for JEI search tokens in up to three in-memory QuantifiedAPI
 * caches, all keyed by search id, generation, the identity hash of the token's prefix info and the
 * token text. initialize must run first: until it does, get returns null and put stores nothing.
 * put routes results by size: up to 2048 go to the small cache, 2049 to 16384 go to the compact
 * snapshot cache when a domain is given and a snapshot can be captured, or otherwise to the broad
 * cache, and larger results are not stored. get probes the small, broad and compact caches in that
 * order.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
     * Shared across all callers; incrementAndGet hands out 1, 2, 3 and so on without locking.
     */
    private static final AtomicLong SEARCH_IDS = new AtomicLong();
    /**
     * Results of at most this many elements are stored in the small cache; larger ones take the
     * broad or compact path.
     */
    static final int SMALL_RESULT_LIMIT = 2048;
    static final int SMALL_ENTRIES = 64;
    /**
     * Results above this size are never stored, whatever caches exist.
     */
    static final int BROAD_RESULT_LIMIT = 16384;
    static final int BROAD_ENTRIES = 4;
    static final int COMPACT_BROAD_ENTRIES = 32;
    /**
     * Null until initialize runs; get and put copy each field into a local once and null-check
     * that copy.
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
        // The compact cache exists only when FocusedPass.ENABLED; when it is null, get skips it
        // and large results go to the broad cache.
        compactBroadCache = FocusedPass.ENABLED
                ? QuantifiedAPI.cache("jeirewired", "jei-compact-broad-search-v1")
                    .memoryOnly()
                    .ttl(Duration.ofSeconds(45))
                    .maxEntries(COMPACT_BROAD_ENTRIES) : null;
    }

    public static long nextSearchId() {
        return SEARCH_IDS.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    public static Set<IListElement<?>> get(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        CacheRequest current = cache;
        // Tokens shorter than two characters are neither looked up nor counted as a miss, so "a"
        // always returns null here.
        if (current == null || !SearchDiagnostics.cacheEnabled() || tokenInfo.token().length() < 2) {
            return null;
        }
        String key = key(searchId, generation, tokenInfo);
        // The supplier yields null, and the code below treats a null result as a miss in that
        // cache.
        Object cached = current.get(key, () -> null);
        CacheRequest broad = broadCache;
        // The first non-null hit wins, and a miss is recorded only after all available caches have
        // missed.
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
        return (Set<IListElement<?>>) cached;
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo, Set<IListElement<?>> results) {
        // With no domain, large results can never be captured as compact snapshots and fall
        // through to the broad cache.
        put(searchId, generation, tokenInfo, results, null);
    }

    public static void put(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo,
            Set<IListElement<?>> results, IListElement<?>[] domain) {
        CacheRequest current = cache;
        // The small cache must exist even for large results; for example, 20000 results are
        // dropped here.
        if (current == null || !SearchDiagnostics.cacheEnabled()
                || tokenInfo.token().length() < 2 || results == null
                || results.size() > BROAD_RESULT_LIMIT) {
            return;
        }
        // For example, 1500 results go to the small cache, while 5000 results go to the compact or
        // broad path below.
        if (results.size() <= SMALL_RESULT_LIMIT) {
            current.put(key(searchId, generation, tokenInfo), results);
            SearchDiagnostics.cacheStore();
        } else {
            // Large results prefer the compact snapshot form, falling back to the small broad cache.
            CacheRequest compact = compactBroadCache;
            if (compact != null && domain != null) {
                // A null snapshot means capture was not possible, and the results then go to the
                // broad cache instead.
                IndexedSearchSnapshot snapshot = IndexedSearchSnapshot.capture(domain, results);
                if (snapshot != null) {
                    compact.put(key(searchId, generation, tokenInfo), snapshot);
                    SearchDiagnostics.cacheStore();
                    return;
                }
            }
            current = broadCache;
            if (current != null) {
                current.put(key(searchId, generation, tokenInfo), results);
                SearchDiagnostics.cacheStore();
            }
        }
    }

    /**
     * Produces keys such as "7:3:<hash>:iron"; the prefix info is told apart by identity hash
     * rather than equals, so equal but distinct prefix objects usually give different keys.
     */
    private static String key(long searchId, long generation, ElementPrefixParser.TokenInfo tokenInfo) {
        return searchId + ":" + generation + ":" + System.identityHashCode(tokenInfo.prefixInfo()) + ":" + tokenInfo.token();
    }
}
