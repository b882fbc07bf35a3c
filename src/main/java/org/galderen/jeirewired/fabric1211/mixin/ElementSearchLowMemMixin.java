/*
 * Adds two layers of result caching to JEI's low-memory element search, active only when that
 * class exists. Before a search, getSearchResults tries a one-entry memo of the last result, then
 * the shared SearchResultCache keyed by a per-instance search id, a generation and the token info.
 * After a search, the result goes into the shared cache and, when small, into the memo. Each add
 * bumps the generation and drops the memo, so results stored before the add no longer match.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchResultCache;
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
     * Assigned lazily from SearchResultCache.nextSearchId; 0 means not yet assigned.
     */
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    /**
     * Starts at Long.MIN_VALUE so it cannot equal the initial generation of 0.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // A memo hit needs caching on, an unchanged generation, the same prefix object by
        // identity, and an equal token of at least two characters. Example: searching "ir" twice
        // returns the stored set, while "i" always goes to the shared cache.
        if (SearchDiagnostics.cacheEnabled() && this.jeirewired$lastResults != null
                && this.jeirewired$lastGeneration == this.jeirewired$generation
                && this.jeirewired$lastPrefix == tokenInfo.prefixInfo()
                && tokenInfo.token().length() >= 2 && tokenInfo.token().equals(this.jeirewired$lastToken)) {
            cir.setReturnValue(this.jeirewired$lastResults); return;
        }
        if (this.jeirewired$searchId == 0L) this.jeirewired$searchId = SearchResultCache.nextSearchId();
        Set<IListElement<?>> cached = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        // Any non-null shared-cache entry cancels the search and is returned as is.
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        if (this.jeirewired$searchId == 0L) this.jeirewired$searchId = SearchResultCache.nextSearchId();
        Set<IListElement<?>> result = cir.getReturnValue();
        // Every result is passed to the shared cache, whatever its size or token length.
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, result);
        // Only results of at most 2048 elements for tokens of two or more characters replace the
        // memo; other results leave the previous memo in place.
        if (SearchDiagnostics.cacheEnabled() && result != null
                && result.size() <= 2048 && tokenInfo.token().length() >= 2) {
            this.jeirewired$lastToken = tokenInfo.token();
            this.jeirewired$lastPrefix = tokenInfo.prefixInfo();
            this.jeirewired$lastGeneration = this.jeirewired$generation;
            this.jeirewired$lastResults = result;
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info,
            IIngredientManager ingredientManager, CallbackInfo ci) {
        // Runs after add completes; later lookups use the new generation, so entries stored under
        // the old one are not found.
        this.jeirewired$generation += 1L;
        this.jeirewired$lastResults = null;
    }
}
