/*
 * Caches results of JEI's low-memory element search at two levels. The first is a per-instance
 * memo of the last qualifying search, checked first; the second is the shared SearchResultCache,
 * keyed by a per-instance search id, a generation counter and the token. Each add bumps the
 * generation, so later lookups use a new key. Because the target is @Pseudo, the mixin applies
 * only when that class is present.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchResultCache;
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
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    /**
     * Starts at Long.MIN_VALUE so it cannot equal the generation, which starts at 0, before the
     * first memo write.
     */
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo token, CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // The prefix is compared by identity, and tokens shorter than two characters never use the
        // memo.
        if (SearchDiagnostics.cacheEnabled()
            && jeirewired$lastResults != null
            && jeirewired$lastGeneration == jeirewired$generation
            && jeirewired$lastPrefix == token.prefixInfo()
            && token.token().length() >= 2
            && token.token().equals(jeirewired$lastToken)) {
            cir.setReturnValue(jeirewired$lastResults);
            return;
        }
        // Zero marks an unassigned id. One is drawn lazily on first use, here or in the write
        // hook.
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> cached = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, token);
        if (cached != null) {
            // Cancelling at HEAD skips the original body, so the RETURN hook below does not store
            // a cached hit again.
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(ElementPrefixParser.TokenInfo token, CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = cir.getReturnValue();
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, token, results);
        // The memo keeps only results of at most 2048 elements for tokens of two or more
        // characters. For example, a 3000-element result still goes to the shared cache but not to
        // the memo.
        if (SearchDiagnostics.cacheEnabled() && results != null && results.size() <= 2048 && token.token().length() >= 2) {
            jeirewired$lastToken = token.token();
            jeirewired$lastPrefix = token.prefixInfo();
            jeirewired$lastGeneration = jeirewired$generation;
            jeirewired$lastResults = results;
        }
    }

    @Inject(method = "add", at = @At("RETURN"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info, IIngredientManager ingredientManager, CallbackInfo ci) {
        // For example, after the first add the generation goes from 0 to 1, so a memo recorded at
        // 0 no longer matches and shared lookups now use key 1.
        jeirewired$generation++;
        jeirewired$lastResults = null;
    }
}
