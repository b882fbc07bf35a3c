/*
 * Adds result caching and a compact search domain to JEI's ElementSearch. The domain is an
 * AsyncSearchDomain built from getAllIngredients on QapiCpuWork, and it is exposed through
 * SearchDomainOwner for the current generation. Building is scheduled at construction and again
 * before each search, and only when FocusedPass and the cache are both enabled. Searches first
 * consult SearchResultCache under this instance's id and generation. Large results are stored
 * together with the domain. Each add bumps the generation and invalidates the domain, so both
 * cache keys and domain lookups move on together.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.fabric263.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.fabric263.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.fabric263.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.fabric263.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchResultCache;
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

    @Unique
    private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();

    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        return this.jeirewired$compactDomain.get(this.jeirewired$generation);
    }

    /**
     * Replaces the map-backed set that getSearchResults builds with Collections.newSetFromMap; the
     * map passed in is ignored.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> source) {
        return SearchIntersection.newResultSet();
    }

    /**
     * Bumped at the head of add, before the new element is stored.
     */
    @Unique
    private long jeirewired$generation;
    @Unique
    private long jeirewired$searchId;

    @Unique
    private String jeirewired$lastToken;
    @Unique
    private Object jeirewired$lastPrefix;
    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique
    private Set<IListElement<?>> jeirewired$lastResults;
    @Unique
    private long jeirewired$queryStarted;
    @Unique
    private int jeirewired$profiledQueries;

    /**
     * Getting or scheduling at construction lets the domain build start before the first search.
     * The build receives a supplier of all ingredients, a submitter that queues work under
     * "jei-search-domain", and the RegistrationWork flag.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo ci) {
        if (!FocusedPass.ENABLED || !SearchDiagnostics.cacheEnabled()) {
            return;
        }
        this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation,
                this::getAllIngredients,
                work -> QapiCpuWork.submit("jei-search-domain", work),
                RegistrationWork.enabled());
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // Only this HEAD hook assigns the id. The RETURN hook relies on it, and HEAD always runs
        // first.
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled());
        }
        Set<IListElement<?>> cached = SearchResultCache.get(
                this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo,
                                              CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        Set<IListElement<?>> result = cir.getReturnValue();
        IListElement<?>[] domain = null;
        // The domain is attached only for tokens of two or more characters whose result exceeds
        // 2048 elements. For example, a 5000-element result for "st" is stored with the domain,
        // while a 100-element result is stored with null.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()
                && tokenInfo.token().length() >= 2
                && result != null && result.size() > 2048) {
            domain = this.jeirewired$compactDomain.get(this.jeirewired$generation);
        }
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, result, domain);
    }

    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info,
                                                IIngredientManager ingredientManager,
                                                CallbackInfo ci) {
        this.jeirewired$generation++;
        this.jeirewired$lastResults = null;
        // Invalidating here forces the next search to schedule a fresh domain for the new
        // generation.
        this.jeirewired$compactDomain.invalidate();
    }
}
