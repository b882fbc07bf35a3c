/*
 * Caches ElementSearch results in SearchResultCache under a per-instance search id and a
 * generation counter. It also keeps an array copy of all ingredients, built through
 * AsyncSearchDomain and submitted to QapiCpuWork. The copy is scheduled at construction and before
 * each search, is attached to cached results above 2048 elements, and is exposed through
 * SearchDomainOwner. Each add increments the generation at its start and invalidates the copy.
 * getSearchResults also takes its result set from SearchIntersection instead of a map-backed set.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches search results per generation and keeps a compact copy of the
 * search domain for large results.
 */
@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchMixin implements SearchDomainOwner {
    /**
     * Final and per instance; invalidated on every add and asked for by the current generation.
     */
    @Unique private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();

    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        // Looks up by the current generation, so after an add it answers for the new generation.
        return this.jeirewired$compactDomain.get(this.jeirewired$generation);
    }

    @Shadow public abstract Collection<IListElement<?>> getAllIngredients();
    @Unique private long jeirewired$searchId;
    /**
     * Starts at 0 and only increases; forms the cache key together with the search id.
     */
    @Unique private long jeirewired$generation;

    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> ignored) {
        // The map JEI passes is ignored; the set comes from SearchIntersection.
        return SearchIntersection.newResultSet();
    }
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;
    @Unique private long jeirewired$queryStarted;
    @Unique private int jeirewired$profiledQueries;

    /**
     * Schedules the compact domain copy for the current generation as soon as
     * the search is constructed.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo ci) {
        // Requires both the focused pass and the cache to be enabled; RegistrationWork.enabled()
        // is passed as getOrSchedule's last argument.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled());
        }
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // Assigned on the first search; 0 means unassigned.
        if (this.jeirewired$searchId == 0L) this.jeirewired$searchId = SearchResultCache.nextSearchId();
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled());
        }
        Set<IListElement<?>> cached = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        // A hit cancels the search, so the RETURN hook does not run and nothing is stored again.
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        Set<IListElement<?>> result = cir.getReturnValue();
        IListElement<?>[] compact = null;
        // The copy is attached only for tokens of two or more characters and results above 2048
        // elements, otherwise null is stored. Example: a 5000-element result for "st" carries the
        // copy, a 100-element one does not.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()
                && tokenInfo.token().length() >= 2 && result != null && result.size() > 2048) {
            compact = this.jeirewired$compactDomain.get(this.jeirewired$generation);
        }
        // Stored with the generation as read at return, even when compact is null.
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation,
                tokenInfo, result, compact);
    }

    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info,
            IIngredientManager ingredientManager, CallbackInfo ci) {
        // Done at HEAD, before the element is added, so any search from here on uses the new
        // generation and reschedules the copy.
        this.jeirewired$generation += 1L;
        this.jeirewired$lastResults = null;
        // Drops the copy for the old generation; the next search or domain request works against
        // the new one.
        this.jeirewired$compactDomain.invalidate();
    }
}
