/*
 * Adds a search result cache and a compact, asynchronously built copy of the searchable elements
 * to JEI's ElementSearch, both keyed by a generation counter. The constructor and each
 * getSearchResults call schedule the copy for the current generation. The HEAD injector answers
 * from SearchResultCache when it holds a set for the same search id, generation and token, and the
 * RETURN injector stores fresh results. Each add moves the generation forward, so everything
 * stored earlier stops matching.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.neo263.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.neo263.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.neo263.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.neo263.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchResultCache;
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
        // Hands out the copy for the current generation; IngredientFilterMixin uses it for
        // deduplication and the empty-filter order.
        return jeirewired$compactDomain.get(jeirewired$generation);
    }

    /**
     * The map argument JEI built is ignored, and the result set comes from
     * SearchIntersection.newResultSet instead.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> ignored) {
        return SearchIntersection.newResultSet();
    }

    @Unique
    private long jeirewired$searchId;

    /**
     * Counts add calls and is part of every cache key here, so bumping it makes earlier results
     * and the compact copy stale.
     */
    @Unique
    private long jeirewired$generation;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo callback) {
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            // Scheduling happens only with both the focused pass and the cache enabled; the work
            // goes to QapiCpuWork under the jei-search-domain label.
            this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation, this::getAllIngredients, work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // The field default 0 means no id yet, so one is drawn on the first search and reused as
        // this instance's key in the shared cache.
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation, this::getAllIngredients, work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }

        Set<IListElement<?>> cached = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        // A hit sets the return value, which cancels JEI's search; null means no entry and the
        // search runs normally.
        if (cached != null) {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        Set<IListElement<?>> result = callback.getReturnValue();
        IListElement<?>[] domain = null;
        // The copy is stored with a result only for tokens of two or more characters and more than
        // 2048 hits: "ab" with 3000 hits passes it, "a" with 3000 or "ab" with 500 store a null
        // domain.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled() && tokenInfo.token().length() >= 2 && result != null && result.size() > 2048) {
            domain = this.jeirewired$compactDomain.get(this.jeirewired$generation);
        }

        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, result, domain);
    }

    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(IListElementInfo<T> info, IIngredientManager ingredientManager, CallbackInfo callback) {
        // Runs before the element is added, so the new generation is in place before any search
        // can see the new element.
        this.jeirewired$generation++;
        this.jeirewired$lastResults = null;
        this.jeirewired$compactDomain.invalidate();
    }

    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique
    private String jeirewired$lastToken;

    @Unique
    private Set<IListElement<?>> jeirewired$lastResults;

    @Unique
    private Object jeirewired$lastPrefix;

    @Unique
    private long jeirewired$queryStarted;

    @Unique
    private int jeirewired$profiledQueries;
}
