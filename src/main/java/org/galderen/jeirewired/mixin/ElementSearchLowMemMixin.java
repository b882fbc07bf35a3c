/*
 * Adds result caching to JEI's low-memory element search in two layers. A single-entry memo on the
 * instance answers a repeat of the last token and prefix. Behind it, SearchResultCache is keyed by
 * a per-instance search id, a generation counter and the token. The head injection checks both
 * layers and cancels the search on a hit, and the return injection stores freshly computed
 * results. Each add raises the generation, so results from before it are not served again.
 */
package org.galderen.jeirewired.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.shared.jeirewired.SearchDiagnostics;
import org.galderen.shared.jeirewired.SearchResultCache;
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
     * Zero means no id has been assigned yet; an id is taken from SearchResultCache on first use
     * by either injection.
     */
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    /**
     * Starts at Long.MIN_VALUE so it cannot match the generation before anything has been
     * memoized.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo token,
                                      CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (SearchDiagnostics.cacheEnabled() && jeirewired$lastResults != null
                && jeirewired$lastGeneration == jeirewired$generation
                && jeirewired$lastPrefix == token.prefixInfo()
                && token.token().length() >= 2 && token.token().equals(jeirewired$lastToken)) {
            callback.setReturnValue(jeirewired$lastResults);
            return;
        }
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> cached = SearchResultCache.get(
                this.jeirewired$searchId, this.jeirewired$generation, token);
        // A shared-cache hit also cancels the original search; a miss falls through to it.
        if (cached != null) {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo token,
                                       CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // Runs only when the original body completed, because a cancel at the head returns before
        // RETURN injections, so only fresh results are stored.
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = callback.getReturnValue();
        SearchResultCache.put(
                this.jeirewired$searchId, this.jeirewired$generation, token, results);
        // Only small results are memoized: a search for "ab" that yields 3000 elements is stored
        // in the shared cache but not in the memo.
        if (SearchDiagnostics.cacheEnabled() && results != null && results.size() <= 2048
                && token.token().length() >= 2) {
            jeirewired$lastToken = token.token();
            jeirewired$lastPrefix = token.prefixInfo();
            jeirewired$lastGeneration = this.jeirewired$generation;
            jeirewired$lastResults = results;
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> ignored,
                                                IIngredientManager ignoredManager,
                                                CallbackInfo callback) {
        // An add changes what a search can match, so raising the generation makes every earlier
        // shared-cache key stale, and dropping the memo clears the fast path.
        this.jeirewired$generation++;
        jeirewired$lastResults = null;
    }
}
