/*
 * Caches results of JEI's low-memory element search at two levels: the last token, prefix and
 * result set kept in the instance, and the shared SearchResultCache keyed by search id, generation
 * and token info. The HEAD hook answers from either level and cancels the search on a hit. The
 * RETURN hook stores what was computed, and each add bumps the generation so later lookups use a
 * new key.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchResultCache;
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
     * Zero means no id has been drawn yet; whichever search hook runs first draws one from
     * SearchResultCache, and it is kept for the instance's lifetime.
     */
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;
    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // A local hit needs the same generation, the identical prefix object and an equal token of
        // at least two characters; e.g. searching "ir" twice with no add in between returns the
        // remembered set.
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
        Set<IListElement<?>> cached = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) {
            callback.setReturnValue(cached);
        }
    }
    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> result = callback.getReturnValue();
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, result);
        // Only results of at most 0x800 elements from tokens of two or more characters are
        // remembered locally; larger sets go only to SearchResultCache.
        if (SearchDiagnostics.cacheEnabled() && result != null && result.size() <= 0x800 && tokenInfo.token().length() >= 2) {
            jeirewired$lastToken = tokenInfo.token();
            jeirewired$lastPrefix = tokenInfo.prefixInfo();
            jeirewired$lastGeneration = jeirewired$generation;
            jeirewired$lastResults = result;
        }
    }
    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> elementInfo, IIngredientManager ingredientManager, CallbackInfo callback) {
        // Runs after add finishes; the new generation makes the local check fail, and dropping the
        // set releases it.
        jeirewired$generation++;
        jeirewired$lastResults = null;
    }
}
