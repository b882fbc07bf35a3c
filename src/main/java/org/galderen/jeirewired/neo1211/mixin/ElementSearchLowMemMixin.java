/*
 * Adds result caching around the low-memory JEI element search. Before getSearchResults runs, it
 * can answer from a result this instance remembers for the same token, the same prefix object and
 * the same generation. Otherwise it asks the shared SearchResultCache, keyed by this instance's
 * search id, its generation and the token info. After the search returns, the result goes into the
 * shared cache and may be remembered locally as well. A completed add raises the generation, so
 * entries stored under older generations no longer match.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.gui.search.ElementSearchLowMem", remap = false)
public abstract class ElementSearchLowMemMixin {
    /**
     * Zero means no id has been taken yet; either hook takes one from SearchResultCache the first
     * time it runs.
     */
    @Unique
    private long jeirewired$searchId;

    @Unique
    private long jeirewired$generation;

    @Unique
    private String jeirewired$lastToken;

    @Unique
    private Object jeirewired$lastPrefix;

    /**
     * Starts far below any value that counting up from zero reaches, so it cannot equal the
     * generation before a result has been stored.
     */
    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique
    private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // The prefix is compared by identity, not equals, and tokens shorter than two characters
        // never use the local result.
        if (SearchDiagnostics.cacheEnabled()
            && this.jeirewired$lastResults != null
            && this.jeirewired$lastGeneration == this.jeirewired$generation
            && this.jeirewired$lastPrefix == tokenInfo.prefixInfo()
            && tokenInfo.token().length() >= 2
            && tokenInfo.token().equals(this.jeirewired$lastToken)) {
            callback.setReturnValue(this.jeirewired$lastResults);
            return;
        }
        // Taken lazily here because the mixin has no constructor hook.
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        // A null result is a miss, so the original search runs.
        if (results != null) {
            callback.setReturnValue(results);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = callback.getReturnValue();
        // The store runs for every completed search, with a null result included, under the id and
        // generation current when the search ran.
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, results);
        // Only non-null sets of at most 2048 entries are remembered locally, so a broad one-letter
        // search never replaces a narrower remembered one. The set is kept by reference.
        if (SearchDiagnostics.cacheEnabled() && results != null && results.size() <= 2048 && tokenInfo.token().length() >= 2) {
            this.jeirewired$lastToken = tokenInfo.token();
            this.jeirewired$lastPrefix = tokenInfo.prefixInfo();
            this.jeirewired$lastGeneration = this.jeirewired$generation;
            this.jeirewired$lastResults = results;
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(
        IListElementInfo<T> info,
        IIngredientManager ingredientManager,
        CallbackInfo callback
    ) {
        // Raising the generation makes both caches miss for every key stored before this add.
        this.jeirewired$generation++;
        this.jeirewired$lastResults = null;
    }
}
