/*
 * Adds result caching to JEI's ElementSearchLowMem.getSearchResults; @Pseudo lets the mixin load
 * even when that class is absent. There are two levels: a one-entry memo on the instance holding
 * the last token, prefix and results, and the shared SearchResultCache keyed by this instance's
 * search id, a generation counter and the token info. The HEAD hook returns a cached set and
 * cancels the search, and the RETURN hook stores each computed set. Every add bumps the generation
 * and drops the memo, so entries stored earlier no longer match.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.neo263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mezz.jei.gui.search.ElementSearchLowMem", remap = false)
@Pseudo
public abstract class ElementSearchLowMemMixin {
    /**
     * Zero means no id has been assigned yet; one is taken lazily from SearchResultCache on first
     * use.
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
     * Generation counts up from zero, so this start value cannot match before the first store.
     */
    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique
    private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(final ElementPrefixParser.TokenInfo tokenInfo,
                                      final CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // A memo hit needs caching enabled, an unchanged generation, the same prefix object by
        // reference, a token of at least 2 chars and an equal token; e.g. repeating "ir" hits,
        // while "i" always goes on to the shared cache.
        if (SearchDiagnostics.cacheEnabled()
            && jeirewired$lastResults != null
            && jeirewired$lastGeneration == jeirewired$generation
            && jeirewired$lastPrefix == tokenInfo.prefixInfo()
            && tokenInfo.token().length() >= 2
            && tokenInfo.token().equals(jeirewired$lastToken)) {
            cir.setReturnValue(jeirewired$lastResults);
            return;
        }

        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }

        // On a miss the search proceeds and the RETURN hook stores its result.
        final var cached = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(final ElementPrefixParser.TokenInfo tokenInfo,
                                       final CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        final var results = cir.getReturnValue();
        // Every result goes to the shared cache, including null; only the memo is limited below.
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, results);
        // The memo keeps only sets of at most 2048 entries for tokens of 2 or more chars.
        if (SearchDiagnostics.cacheEnabled() && results != null && results.size() <= 2048) {
            final var token = tokenInfo.token();
            if (token.length() >= 2) {
                jeirewired$lastToken = token;
                jeirewired$lastPrefix = tokenInfo.prefixInfo();
                jeirewired$lastGeneration = jeirewired$generation;
                jeirewired$lastResults = results;
            }
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(final IListElementInfo<T> info,
                                                final IIngredientManager ingredientManager,
                                                final CallbackInfo ci) {
        // A new generation makes earlier shared-cache entries unreachable for this instance, and
        // the memo is dropped outright.
        jeirewired$generation++;
        jeirewired$lastResults = null;
    }
}
