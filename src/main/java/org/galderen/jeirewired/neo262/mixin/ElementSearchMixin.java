/*
 * Adds a per-instance result cache and a compact copy of the searchable elements to JEI's element
 * search. A generation counter, bumped at the head of every add, keys both the cached results and
 * the compact domain, so nothing stored before an add is served after it. At the head of
 * getSearchResults a stored set for the same search id, generation and token is returned without
 * running the search. At return the result is stored, together with the compact domain for large
 * results of longer tokens. The domain is also handed out through SearchDomainOwner.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.neo262.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.neo262.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.neo262.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.neo262.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchResultCache;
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
     * Built off-thread from getAllIngredients for one generation at a time; add invalidates it and
     * the next search schedules the copy again.
     */
    @Unique
    private final AsyncSearchDomain jeirewired$compactDomain =
            new AsyncSearchDomain();

    /**
     * Zero means no id yet; the first getSearchResults call takes one from SearchResultCache so
     * this instance's entries stay apart from those of other searches.
     */
    @Unique
    private long jeirewired$searchId;

    /**
     * Starts at 0 and grows by one at the head of each add; cache lookups and the compact domain
     * are both keyed by it.
     */
    @Unique
    private long jeirewired$generation;

    @Unique
    private String jeirewired$lastToken;

    @Unique
    private Object jeirewired$lastPrefix;

    @SuppressWarnings("unchecked")
    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        // Only reads the domain for the current generation and never schedules a build; the
        // constructor hook and getSearchResults do the scheduling.
        return jeirewired$compactDomain.get(jeirewired$generation);
    }

    @Shadow public abstract Collection<IListElement<?>> getAllIngredients();

    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique
    private Set<IListElement<?>> jeirewired$lastResults;

    @Unique
    private long jeirewired$queryStarted;

    @Unique
    private int jeirewired$profiledQueries;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo ci) {
        // Scheduling needs both switches on; the work is submitted to QapiCpuWork under the name
        // jei-search-domain, with RegistrationWork.enabled() passed through as the last argument.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(jeirewired$generation, this::getAllIngredients, work -> QapiCpuWork
                    .submit("jei-search-domain", work), RegistrationWork.enabled());
        }
    }

    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> results) {
        // The map JEI would wrap is ignored; the per-token result set comes from
        // SearchIntersection instead.
        return SearchIntersection.newResultSet();
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo,
                                               CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // Assigned lazily here because the searchId field is not set in the constructor hook.
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(jeirewired$generation, this::getAllIngredients, work -> QapiCpuWork
                    .submit("jei-search-domain", work), RegistrationWork.enabled());
        }
        // A hit cancels the original search and returns the stored set; on a miss the method body
        // runs and the RETURN hook stores what it produced.
        Set<IListElement<?>> cached = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo,
                                              CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        Set<IListElement<?>> results = cir.getReturnValue();
        IListElement<?>[] searchDomain = null;
        // Example: token "ir" with 5000 results passes, so the domain is fetched; token "i", or
        // exactly 2048 results, fails and a null domain is stored with the results.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled() && tokenInfo.token().length() >= 2 && results
                != null && results.size() > 2048) {
            searchDomain = jeirewired$compactDomain.get(jeirewired$generation);
        }
        // The result is put on every normal return of the method body, whether or not a domain
        // came with it.
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, results, searchDomain);
    }

    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> listElementInfo, IIngredientManager ingredientManager,
                                                CallbackInfo ci) {
        // Runs before JEI adds the element, so searches from now on use a new key; the domain is
        // invalidated and results are reset at the same point.
        jeirewired$generation++;
        jeirewired$lastResults = null;
        jeirewired$compactDomain.invalidate();
    }
}
