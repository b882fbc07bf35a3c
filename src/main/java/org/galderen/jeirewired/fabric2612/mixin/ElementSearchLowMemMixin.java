/*
 * Caches results of JEI's low-memory element search, keyed by a per-instance search id and a
 * generation counter. At the head of getSearchResults a one-entry memo of the last token, prefix
 * and generation is tried first, then SearchResultCache; either hit returns early and skips JEI's
 * search. At return the result goes into SearchResultCache and, when small enough, into the memo.
 * Each add bumps the generation and clears the memo.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchResultCache;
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

    @Unique
    private long jeirewired$searchId;

    @Unique
    private long jeirewired$generation;

    @Unique
    private String jeirewired$lastToken;

    @Unique
    private Object jeirewired$lastPrefix;

    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique
    private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(
        method = "getSearchResults",
        at = @At("HEAD"),
        cancellable = true
    )
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // A memo hit needs the very same prefix object (compared with ==), an equal token of at
        // least two characters and an unchanged generation; typing "ab" again after a search for
        // "ab" returns the stored set with no further lookup.
        if (SearchDiagnostics.cacheEnabled()
            && jeirewired$lastResults != null
            && jeirewired$lastGeneration == jeirewired$generation
            && jeirewired$lastPrefix == tokenInfo.prefixInfo()
            && tokenInfo.token().length() >= 2
            && tokenInfo.token().equals(jeirewired$lastToken)) {
            callback.setReturnValue(jeirewired$lastResults);
            return;
        }
        // Zero marks an instance with no id yet, so one is taken lazily from SearchResultCache the
        // first time either hook needs it.
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> result = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        // On a miss the callback is left alone, JEI's own search runs, and the RETURN hook stores
        // what it produced.
        if (result != null) {
            callback.setReturnValue(result);
        }
    }

    @Inject(
        method = "getSearchResults",
        at = @At("RETURN")
    )
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> result = callback.getReturnValue();
        // Every result is stored in the shared cache, including null, at any size; only non-null
        // sets of at most 2048 elements with tokens of two or more characters replace the memo, so
        // a 3000-element result leaves the previous memo in place.
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, result);
        if (SearchDiagnostics.cacheEnabled() && result != null && result.size() <= 2048 && tokenInfo.token().length() >= 2) {
            jeirewired$lastToken = tokenInfo.token();
            jeirewired$lastPrefix = tokenInfo.prefixInfo();
            jeirewired$lastGeneration = jeirewired$generation;
            jeirewired$lastResults = result;
        }
    }

    @Inject(
        method = "add",
        at = @At("RETURN")
    )
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> elementInfo, IIngredientManager ingredientManager, CallbackInfo callback) {
        // Runs after add has finished, so the memo check on generation fails until a new result is
        // stored under the new count.
        jeirewired$generation++;
        jeirewired$lastResults = null;
    }
}
