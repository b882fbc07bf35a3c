/*
 * Adds two levels of result caching around getSearchResults of the low-memory element search. The
 * target is found by name, and @Pseudo lets the mixin load even when that class is absent. A HEAD
 * hook answers from a per-instance copy of the last qualifying query, then from the shared
 * SearchResultCache keyed by search id, generation and token info. A RETURN hook stores freshly
 * computed results in both. Each add moves the generation on, so entries made before it stop
 * matching.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz/jei/gui/search/ElementSearchLowMem", remap = false)
public abstract class ElementSearchLowMemMixin {

    /**
     * Taken lazily from SearchResultCache.nextSearchId; 0 means not yet assigned, so both hooks
     * check it before use.
     */
    @Unique private long jeirewired$searchId;

    /**
     * Counts completed adds and is part of every cache key, so bumping it makes older entries miss
     * without clearing them.
     */
    @Unique private long jeirewired$generation;

    @Unique private String jeirewired$lastToken;

    /**
     * Compared by identity, not equals, in the fast path.
     */
    @Unique private Object jeirewired$lastPrefix;

    /**
     * Starts below any generation this instance reaches, so a fresh instance never matches the
     * fast path.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    /**
     * The fast path needs the same prefix object and an equal token of at least two characters:
     * repeating "ab" hits it, while "a" always goes on to the shared cache. A non-null hit from
     * either level cancels the original search.
     */
    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // Fast path: the same token and prefix as the last query within the same generation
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
        Set<IListElement<?>> results = SearchResultCache.get(
                jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (results != null) {
            callback.setReturnValue(results);
        }
    }

    /**
     * Runs only when the original body returns, so answers served from a cache at HEAD are not
     * stored again. The fast-path copy is kept only for tokens of two or more characters with at
     * most 2048 results; 2049 results go to the shared cache alone.
     */
    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = callback.getReturnValue();
        SearchResultCache.put(
                jeirewired$searchId, jeirewired$generation, tokenInfo, results);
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
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info, IIngredientManager ingredientManager, CallbackInfo callback) {
        // Runs after add completes, and clearing lastResults turns the fast path off until the
        // next qualifying write.
        jeirewired$generation++;
        jeirewired$lastResults = null;
    }
}
