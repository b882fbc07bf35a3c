/*
 * Adds result caching to JEI's ElementSearchLowMem, a class that may be absent, hence @Pseudo.
 * getSearchResults is answered first from this instance's copy of its last result, then from the
 * shared SearchResultCache keyed by search id, a generation counter and the token info; a hit
 * cancels the normal search. Results computed normally are stored at return, and add bumps the
 * generation so entries from before the change stop matching.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchResultCache;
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
     * 0 means no id yet; one is taken from SearchResultCache on first search.
     */
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    /**
     * Starts below any reachable generation so the shortcut cannot match before a result is
     * stored.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(
        method = "getSearchResults",
        at = @At("HEAD"),
        cancellable = true
    )
    private void jeirewired$readCache(
        ElementPrefixParser.TokenInfo tokenInfo,
        CallbackInfoReturnable<Set<IListElement<?>>> callback
    ) {
        // The shortcut needs a token of two or more chars, the identical prefix info object and
        // the current generation: searching "ir" twice with no add in between returns the stored
        // set directly.
        if (SearchDiagnostics.cacheEnabled()
            && this.jeirewired$lastResults != null
            && this.jeirewired$lastGeneration == this.jeirewired$generation
            && this.jeirewired$lastPrefix == tokenInfo.prefixInfo()
            && tokenInfo.token().length() >= 2
            && tokenInfo.token().equals(this.jeirewired$lastToken)) {
            callback.setReturnValue(this.jeirewired$lastResults);
            return;
        }
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = SearchResultCache.get(
            this.jeirewired$searchId,
            this.jeirewired$generation,
            tokenInfo
        );
        if (results != null) {
            callback.setReturnValue(results);
        }
    }

    @Inject(
        method = "getSearchResults",
        at = @At("RETURN")
    )
    private void jeirewired$writeCache(
        ElementPrefixParser.TokenInfo tokenInfo,
        CallbackInfoReturnable<Set<IListElement<?>>> callback
    ) {
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = callback.getReturnValue();
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, results);
        // Only sets of at most 2048 elements become the last result; larger ones still go into the
        // shared cache above.
        if (SearchDiagnostics.cacheEnabled()
            && results != null
            && results.size() <= 2048
            && tokenInfo.token().length() >= 2) {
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
        // The last result is dropped at once; shared-cache entries simply stop matching the new
        // generation.
        this.jeirewired$generation++;
        this.jeirewired$lastResults = null;
    }
}
