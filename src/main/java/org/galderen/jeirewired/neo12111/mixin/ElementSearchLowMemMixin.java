/*
 * Caches search results for JEI's low-memory element search, applied only when that class exists.
 * At the head of getSearchResults it checks a one-entry cache of the last token, then
 * SearchResultCache keyed by this instance's search id and generation, and returns any hit without
 * searching. At return it stores the fresh result in both caches. Each add bumps the generation,
 * so earlier results stop matching.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchResultCache;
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
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    /**
     * Starts at Long.MIN_VALUE so it cannot equal the starting generation of 0 before any result
     * is stored.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // A hit needs the same generation, the same prefix object by identity, and an equal token
        // of at least 2 chars.
        if (SearchDiagnostics.cacheEnabled()
                && jeirewired$lastResults != null
                && jeirewired$lastGeneration == jeirewired$generation
                && jeirewired$lastPrefix == tokenInfo.prefixInfo()
                && tokenInfo.token().length() >= 2
                && tokenInfo.token().equals(jeirewired$lastToken)) {
            callback.setReturnValue(jeirewired$lastResults);
            return;
        }
        // The search id is assigned lazily. Zero means none has been taken yet.
        if (jeirewired$searchId == 0L) jeirewired$searchId = SearchResultCache.nextSearchId();
        Set<IListElement<?>> results = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        // A null from the shared cache counts as a miss and lets the real search run.
        if (results != null) callback.setReturnValue(results);
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (jeirewired$searchId == 0L) jeirewired$searchId = SearchResultCache.nextSearchId();
        Set<IListElement<?>> results = callback.getReturnValue();
        // Runs only when the search actually executed, because a hit at the head returns early
        // through the cancellable callback.
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, results);
        // Results over 2048 entries or tokens under 2 chars go only to the shared cache, not the
        // one-entry cache.
        if (SearchDiagnostics.cacheEnabled() && results != null && results.size() <= 2048 && tokenInfo.token().length() >= 2) {
            jeirewired$lastToken = tokenInfo.token();
            jeirewired$lastPrefix = tokenInfo.prefixInfo();
            jeirewired$lastGeneration = jeirewired$generation;
            jeirewired$lastResults = results;
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info, IIngredientManager ingredientManager, CallbackInfo callback) {
        // Bumping the generation invalidates both caches at once. Nulling the last results also
        // drops the reference to them.
        jeirewired$generation++;
        jeirewired$lastResults = null;
    }
}
