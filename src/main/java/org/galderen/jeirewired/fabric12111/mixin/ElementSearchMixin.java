/*
 * Wraps the main element search with the shared SearchResultCache and a compact array of all
 * ingredients, the search domain, which is built on a background task. The constructor and each
 * search schedule the domain for the current generation. getSearchResults first asks the shared
 * cache by search id, generation and token info, and on return stores its result, attaching the
 * domain to large results. The set the search fills is swapped for one from SearchIntersection.
 * Each add bumps the generation and drops the domain, so later lookups miss until new entries are
 * made.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchResultCache;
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
     * Holds the domain per generation. getOrSchedule builds it from getAllIngredients on a task
     * submitted to QapiCpuWork, and get reads it for a given generation.
     */
    @Unique private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();

    @Shadow public abstract Collection<IListElement<?>> getAllIngredients();

    /**
     * Reads the domain under the current generation, the same key the search hooks use.
     */
    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        return jeirewired$compactDomain.get(jeirewired$generation);
    }

    /**
     * Replaces the set the original search creates with SearchIntersection.newResultSet(); the map
     * built by the original code is discarded.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> ignored) {
        return SearchIntersection.newResultSet();
    }

    /**
     * Assigned lazily at HEAD of getSearchResults; 0 means unassigned.
     */
    @Unique private long jeirewired$searchId;

    /**
     * Counts adds and keys both the shared cache and the domain.
     */
    @Unique private long jeirewired$generation;

    @Unique private String jeirewired$lastToken;

    @Unique private Object jeirewired$lastPrefix;

    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Unique private long jeirewired$queryStarted;

    @Unique private int jeirewired$profiledQueries;

    /**
     * Schedules the first domain build as soon as the search exists, at generation 0, when both
     * FocusedPass and the cache are enabled; RegistrationWork.enabled() is passed through to
     * getOrSchedule.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo callback) {
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation, this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }
    }

    /**
     * Assigns the search id before any cache access, then schedules the domain if needed. A
     * shared-cache hit cancels the original search; on a miss the original runs and the RETURN
     * hook stores its result.
     */
    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation, this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }
        Set<IListElement<?>> cached = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) {
            callback.setReturnValue(cached);
        }
    }


    /**
     * Runs only when the original body returns, so cache hits are not written again; searchId was
     * already set at HEAD of the same call. The domain is attached only for tokens of two or more
     * characters with over 2048 results: 3000 results for "ab" carry it, 3000 for "a" do not, and
     * otherwise null is stored with the result.
     */
    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        Set<IListElement<?>> result = callback.getReturnValue();
        IListElement<?>[] domain = null;
        // Large results are stored together with the compact search domain
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled() && tokenInfo.token().length() >= 2 && result != null && result.size() > 2048) {
            domain = jeirewired$compactDomain.get(jeirewired$generation);
        }
        SearchResultCache.put(
                jeirewired$searchId, jeirewired$generation, tokenInfo, result, domain);
    }

    /**
     * Runs before add, so the generation and domain are reset before the ingredients change, and
     * the next search schedules a new build.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info, IIngredientManager ingredientManager, CallbackInfo callback) {
        jeirewired$generation++;
        jeirewired$lastResults = null;
        jeirewired$compactDomain.invalidate();
    }
}
