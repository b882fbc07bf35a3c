/*
 * Adds a generation counter, a compact copy of the ingredient list and a shared result cache to
 * JEI's ElementSearch. Each getSearchResults call first makes sure the copy for the current
 * generation is scheduled. It then returns a cached set for this instance, generation and token if
 * one exists; otherwise the original search runs and its result is stored on return. Each add
 * moves the generation forward and invalidates the copy, so nothing stored under an older
 * generation matches later lookups.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.Collection;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.neo2612.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.neo2612.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.neo2612.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.neo2612.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchMixin implements SearchDomainOwner {

    /**
     * Looked up by jeirewired$generation, and invalidated at the start of every add.
     */
    @Unique private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();
    /**
     * Zero means unassigned. The first search takes an id from SearchResultCache, which keeps the
     * entries of separate instances apart in the shared cache.
     */
    @Unique private long jeirewired$searchId;
    /**
     * Starts at 0 and is part of every cache key and every domain lookup.
     */
    @Unique private long jeirewired$generation;

    @Shadow public abstract Collection<IListElement<?>> getAllIngredients();

    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        // Exposes the compact copy to IngredientFilterMixin, which uses it for empty-filter
        // ordering and for deduplication.
        return jeirewired$compactDomain.get(jeirewired$generation);
    }

    /**
     * Inside getSearchResults, the set normally built with Collections.newSetFromMap comes from
     * SearchIntersection instead, and the map argument is dropped.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private java.util.Set<IListElement<?>> jeirewired$compactResultSet(java.util.Map<IListElement<?>, Boolean> ignored) {
        return SearchIntersection.newResultSet();
    }

    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private java.util.Set<IListElement<?>> jeirewired$lastResults;

    @Unique private long jeirewired$queryStarted;
    @Unique private int jeirewired$profiledQueries;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(final CallbackInfo ci) {
        // Schedules the copy for generation 0 on the work queue labelled jei-search-domain, but
        // only when FocusedPass.ENABLED and result caching are both on.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled()
            );
        }
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(final ElementPrefixParser.TokenInfo tokenInfo,
                                               final CallbackInfoReturnable<java.util.Set<IListElement<?>>> cir) {
        // Lazy assignment keeps id 0 as the unset marker.
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled()
            );
        }
        // A non-null hit becomes the return value, which ends getSearchResults before its original
        // body runs.
        final var cached = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(final ElementPrefixParser.TokenInfo tokenInfo,
                                              final CallbackInfoReturnable<java.util.Set<IListElement<?>>> cir) {
        final var result = cir.getReturnValue();
        // The compact copy is stored with the result only when the token has two or more
        // characters and the result is non-null with more than 2,048 elements. For example, token
        // "i" with 5,000 hits or token "iron" with 300 hits store a null domain, while "iron" with
        // 3,000 hits stores the copy.
        final IListElement<?>[] domain = FocusedPass.ENABLED
                && SearchDiagnostics.cacheEnabled()
                && tokenInfo.token().length() >= 2
                && result != null
                && result.size() > 2_048
                ? jeirewired$compactDomain.get(jeirewired$generation)
                : null;
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, result, domain);
    }

    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(final IListElementInfo<T> info,
                                                final IIngredientManager ingredientManager,
                                                final CallbackInfo ci) {
        // Runs before the original add, so a generation of 3 becomes 4, the next lookup asks for
        // 4, and every result stored under 3 misses.
        jeirewired$generation++;
        jeirewired$lastResults = null;
        jeirewired$compactDomain.invalidate();
    }
}
