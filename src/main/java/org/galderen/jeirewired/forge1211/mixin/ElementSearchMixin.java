/*
 * Adds result caching and a precomputed search domain to JEI's ElementSearch. An AsyncSearchDomain
 * holds an array of list elements built from getAllIngredients for a given generation. It is
 * scheduled through QapiCpuWork at construction and again at each query, and handed out through
 * SearchDomainOwner. Each getSearchResults call checks SearchResultCache, keyed by this instance's
 * search id, generation and token info, and stores its own result afterwards, attaching the domain
 * when the result is large. Each add bumps the generation and invalidates the domain.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.forge1211.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.forge1211.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.forge1211.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.forge1211.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchResultCache;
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
    @Shadow
    public abstract Collection<IListElement<?>> getAllIngredients();

    @Unique private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        return jeirewired$compactDomain.get(jeirewired$generation);
    }

    /**
     * Replaces the set that getSearchResults gets from Collections.newSetFromMap with
     * SearchIntersection.newResultSet; the map JEI builds is discarded.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> ignored) {
        return SearchIntersection.newResultSet();
    }

    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Object jeirewired$lastPrefix;
    @Unique private String jeirewired$lastToken;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Unique private long jeirewired$queryStarted;
    @Unique private int jeirewired$profiledQueries;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo callback) {
        // Building the domain is attempted only when both FocusedPass and result caching are
        // enabled. The work is submitted to QapiCpuWork under the name "jei-search-domain".
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation, this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(
            ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> callback
    ) {
        // The id is assigned lazily on the first query, with zero meaning unassigned. The RETURN
        // hook relies on this HEAD hook having set it.
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation, this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }

        // A hit cancels the search and returns the cached set. A miss lets JEI compute the result.
        Set<IListElement<?>> cached =
                SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(
            ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> callback
    ) {
        var result = callback.getReturnValue();
        IListElement<?>[] domain = null;
        // The domain is attached only to results above 2048 elements for tokens of at least two
        // characters. A smaller result, or a one-character token, is cached with a null domain.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()
                && tokenInfo.token().length() >= 2 && result != null && result.size() > 2048) {
            domain = jeirewired$compactDomain.get(jeirewired$generation);
        }
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, result, domain);
    }

    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(
            IListElementInfo<T> info,
            IIngredientManager ingredientManager,
            CallbackInfo callback
    ) {
        // This runs at HEAD, so the generation moves on and the domain is invalidated before the
        // element is added. Cache entries stored under the old generation no longer match.
        jeirewired$generation += 1L;
        jeirewired$lastResults = null;
        jeirewired$compactDomain.invalidate();
    }
}
