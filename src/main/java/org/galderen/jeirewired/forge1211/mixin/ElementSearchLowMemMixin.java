/*
 * Adds two layers of caching to ElementSearchLowMem.getSearchResults without changing the search
 * itself. The first is a one-entry memo of the last qualifying query, held on the instance. The
 * second is the shared SearchResultCache, keyed by this instance's search id, its generation and
 * the token info. The HEAD hook answers from either layer and cancels the search on a hit. The
 * RETURN hook stores computed results, and every add bumps the generation so earlier entries stop
 * matching. @Pseudo lets the mixin name its target only by string.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches repeated typed queries of JEI's low-memory search.
 *
 * The search itself is left unchanged; the set previously returned is handed back
 * for an unchanged search key/generation.
 */
@Pseudo
@Mixin(targets = "mezz.jei.gui.search.ElementSearchLowMem", remap = false)
public abstract class ElementSearchLowMemMixin {
    /**
     * Zero means the id is not yet assigned. Whichever hook runs first draws one from
     * SearchResultCache.nextSearchId.
     */
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    /**
     * Starts at Long.MIN_VALUE so it cannot equal the initial generation of 0 before anything is
     * memoised.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique private String jeirewired$lastToken;

    @Unique private Object jeirewired$lastPrefix;

    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(
            ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> callback
    ) {
        // A memo hit needs the same generation, the same prefix object by identity, and an equal
        // token of at least two characters. A one-character token such as "a" always goes on to
        // the shared cache.
        if (SearchDiagnostics.cacheEnabled()
                && jeirewired$lastResults != null
                && jeirewired$lastGeneration == jeirewired$generation
                && jeirewired$lastPrefix == tokenInfo.prefixInfo()
                && tokenInfo.token().length() >= 2
                && tokenInfo.token().equals(jeirewired$lastToken)) {
            callback.setReturnValue(jeirewired$lastResults);
            return;
        }
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }

        Set<IListElement<?>> results =
                SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (results != null) {
            callback.setReturnValue(results);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(
            ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> callback
    ) {
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }

        // On a cache hit the HEAD hook has already returned, so only freshly computed results
        // reach this point.
        Set<IListElement<?>> results = callback.getReturnValue();
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, results);
        // Every result goes to the shared cache, but only results of at most 2048 elements are
        // memoised.
        if (SearchDiagnostics.cacheEnabled()
                && results != null
                && results.size() <= 2048
                && tokenInfo.token().length() >= 2) {
            jeirewired$lastToken = tokenInfo.token();
            jeirewired$lastPrefix = tokenInfo.prefixInfo();
            jeirewired$lastGeneration = jeirewired$generation;
            jeirewired$lastResults = results;
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(
            IListElementInfo<T> info,
            IIngredientManager ingredientManager,
            CallbackInfo callback
    ) {
        // For example, a query "ir" memoised at generation 3 stops matching once an add moves the
        // generation to 4, and shared-cache lookups then use 4.
        jeirewired$generation += 1L;
        jeirewired$lastResults = null;
    }
}
