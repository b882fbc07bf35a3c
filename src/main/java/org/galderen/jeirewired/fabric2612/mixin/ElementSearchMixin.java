/*
 * Adds result caching to JEI's ElementSearch, plus a compact array copy of all ingredients, the
 * search domain, built as background work and exposed through SearchDomainOwner. The constructor
 * and each getSearchResults call schedule that copy for the current generation when FocusedPass
 * and the cache are enabled. The head of getSearchResults returns a set from SearchResultCache
 * when one exists, and the return stores the result, attaching the domain array for large sets.
 * JEI's result set is swapped for one from SearchIntersection, and each add moves the generation
 * on and drops the domain before JEI changes its elements.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchResultCache;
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

    /**
     * One per search instance; every read and schedule passes the current generation, so a copy
     * made for an older generation is asked for by a different key.
     */
    @Unique
    private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();

    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        return jeirewired$compactDomain.get(jeirewired$generation);
    }

    /**
     * Replaces the Collections.newSetFromMap call inside getSearchResults; the map JEI built is
     * ignored and the set comes from SearchIntersection instead.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> ignored) {
        return SearchIntersection.newResultSet();
    }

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

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo callback) {
        // The copy is only scheduled when both flags are on; the work is submitted to QapiCpuWork
        // under the name "jei-search-domain", getAllIngredients is passed as a method reference
        // rather than as a collection, and the last argument says whether registration work is
        // enabled.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(
                jeirewired$generation,
                this::getAllIngredients,
                work -> QapiCpuWork.submit("jei-search-domain", work),
                RegistrationWork.enabled()
            );
        }
    }

    @Inject(
        method = "getSearchResults",
        at = @At("HEAD"),
        cancellable = true
    )
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // The id is the cache key, so it is assigned here before the lookup; the RETURN hook
        // relies on this HEAD hook having already set it.
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(
                jeirewired$generation,
                this::getAllIngredients,
                work -> QapiCpuWork.submit("jei-search-domain", work),
                RegistrationWork.enabled()
            );
        }
        // On a miss JEI's own search runs and the RETURN hook stores its result under the same id
        // and generation.
        Set<IListElement<?>> result = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (result != null) {
            callback.setReturnValue(result);
        }
    }

    @Inject(
        method = "getSearchResults",
        at = @At("RETURN")
    )
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        Set<IListElement<?>> result = callback.getReturnValue();
        IListElement<?>[] domain = null;
        // A domain is attached only for tokens of two or more characters with more than 2048
        // results; a 5000-element result for "st" is stored with the current array, while a
        // 100-element one is stored with null.
        if (FocusedPass.ENABLED
            && SearchDiagnostics.cacheEnabled()
            && tokenInfo.token().length() >= 2
            && result != null
            && result.size() > 2_048) {
            domain = jeirewired$compactDomain.get(jeirewired$generation);
        }
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, result, domain);
    }

    @Inject(
        method = "add",
        at = @At("HEAD")
    )
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> elementInfo, IIngredientManager ingredientManager, CallbackInfo callback) {
        // Runs at HEAD, before JEI adds the element, so any lookup after this point uses the new
        // generation as its key and the domain must be rebuilt through getOrSchedule.
        jeirewired$generation++;
        jeirewired$lastResults = null;
        jeirewired$compactDomain.invalidate();
    }

}
