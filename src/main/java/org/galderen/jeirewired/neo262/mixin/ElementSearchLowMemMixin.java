/*
 * Caches the search results of JEI's ElementSearchLowMem, and applies only when that class is
 * present. Before a search, the code checks a one-entry memo of the last result, then the shared
 * SearchResultCache keyed by this instance's search id and generation. A hit in either cancels the
 * search. A computed result is stored in both, and each add bumps the generation so earlier
 * entries stop matching.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.neo262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo @Mixin(targets = "mezz.jei.gui.search.ElementSearchLowMem", remap = false)
public abstract class ElementSearchLowMemMixin {
    /**
     * Zero means no id has been taken yet. An id is taken from SearchResultCache on first use and
     * kept for the life of the instance.
     */
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    /**
     * Starts below any generation the counter reaches, so the memo can't match before its first
     * write.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // The memo matches only the same prefix object and an equal token of at least two
        // characters, under the current generation.
        if (SearchDiagnostics.cacheEnabled() && this.jeirewired$lastResults != null && this.jeirewired$lastGeneration == this.jeirewired$generation && this.jeirewired$lastPrefix == tokenInfo.prefixInfo() && tokenInfo.token().length() >= 2 && tokenInfo.token().equals(this.jeirewired$lastToken)) {
            callback.setReturnValue(this.jeirewired$lastResults); return;
        }
        if (this.jeirewired$searchId == 0L) this.jeirewired$searchId = SearchResultCache.nextSearchId();
        Set<IListElement<?>> results = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        if (results != null) callback.setReturnValue(results);
    }

    /**
     * Runs only when the search was actually computed, because a cancelled HEAD returns before
     * reaching the original return.
     */
    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (this.jeirewired$searchId == 0L) this.jeirewired$searchId = SearchResultCache.nextSearchId();
        Set<IListElement<?>> results = callback.getReturnValue();
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, results);
        // Only results of at most 2048 elements are memoized. A later hit hands back the same set
        // instance.
        if (SearchDiagnostics.cacheEnabled() && results != null && results.size() <= 2_048 && tokenInfo.token().length() >= 2) {
            this.jeirewired$lastToken = tokenInfo.token(); this.jeirewired$lastPrefix = tokenInfo.prefixInfo();
            this.jeirewired$lastGeneration = this.jeirewired$generation; this.jeirewired$lastResults = results;
        }
    }

    @Inject(method = "add", at = @At("RETURN")) private <T> void jeirewired$invalidateCache(IListElementInfo<T> info, IIngredientManager ingredientManager, CallbackInfo callback) { this.jeirewired$generation++; this.jeirewired$lastResults = null; }
}
