/*
 * Adds result caching to the low-memory element search, whose target class is named by string.
 * Before each getSearchResults call, a memo of the last small query is checked first. Then a
 * shared SearchResultCache is checked, keyed by this instance's search id, its generation counter
 * and the token info. A hit cancels the original search. A miss lets the search run, and its
 * result is stored on return. Each add bumps the generation and drops the memo.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The target is named by string and marked pseudo, so it is resolved at runtime and need not be
 * present at compile time.
 */
@Pseudo
@Mixin(targets = "mezz.jei.gui.search.ElementSearchLowMem", remap = false)
public abstract class ElementSearchLowMemMixin {
    /**
     * Zero means no id yet; an id is taken lazily from nextSearchId on the first read or write.
     */
    @Unique
    private long jeirewired$searchId;
    /**
     * Starts at 0 and only counts up on add; both get and put receive it.
     */
    @Unique
    private long jeirewired$generation;
    @Unique
    private String jeirewired$lastToken;
    @Unique
    private Object jeirewired$lastPrefix;
    /**
     * Long.MIN_VALUE can never equal the generation, so the memo cannot match before its first
     * write.
     */
    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;
    /**
     * Null means there is no usable memo; add sets it back to null.
     */
    @Unique
    private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // Fast path: repeat of the last small query in the same generation
        if (SearchDiagnostics.cacheEnabled()
                && this.jeirewired$lastResults != null
                && this.jeirewired$lastGeneration == this.jeirewired$generation
                && this.jeirewired$lastPrefix == tokenInfo.prefixInfo()
                && tokenInfo.token().length() >= 2
                && tokenInfo.token().equals(this.jeirewired$lastToken)) {
            // The same Set instance is handed out on each memo hit; it is not copied.
            cir.setReturnValue(this.jeirewired$lastResults);
            return;
        }
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> cached = SearchResultCache.get(
                this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        // On a miss nothing is set, so the original search runs and writeCache stores its result.
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    /**
     * Runs only when the original body completes, because a hit at HEAD returns before the body
     * runs.
     */
    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> result = cir.getReturnValue();
        SearchResultCache.put(
                this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, result);
        // Only results of at most 2048 elements with tokens of two or more characters replace the
        // memo. A 3000-element result still goes to the shared cache, but the earlier memo stays
        // in place.
        if (SearchDiagnostics.cacheEnabled() && result != null && result.size() <= 2048 && tokenInfo.token().length() >= 2) {
            this.jeirewired$lastToken = tokenInfo.token();
            this.jeirewired$lastPrefix = tokenInfo.prefixInfo();
            this.jeirewired$lastGeneration = this.jeirewired$generation;
            this.jeirewired$lastResults = result;
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info, IIngredientManager ingredientManager, CallbackInfo ci) {
        this.jeirewired$generation++;
        this.jeirewired$lastResults = null;
    }
}
