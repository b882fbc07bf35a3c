/*
 * Adds result caching to the standard JEI element search and keeps a compact copy of all
 * ingredients for each generation, which other code reaches through SearchDomainOwner. When
 * FocusedPass and caching are both enabled, construction and each search schedule building that
 * copy as background work through QapiCpuWork. Each search first asks the shared
 * SearchResultCache, keyed by this instance's search id, its generation and the token info. After
 * the search returns, the result is stored there, with the compact copy attached only for large
 * results. The result set the search builds comes from SearchIntersection instead of
 * Collections.newSetFromMap. Each add raises the generation and drops the copy before the add
 * runs.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.neo1211.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.neo1211.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.neo1211.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.neo1211.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchResultCache;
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
     * Holds the compact ingredient copy and is looked up by generation, so the copy is tied to the
     * ingredient list as it was when that generation began.
     */
    @Unique
    private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();

    @Unique
    private long jeirewired$searchId;

    @Unique
    private long jeirewired$generation;

    @Unique
    private String jeirewired$lastToken;

    @Unique
    private Object jeirewired$lastPrefix;

    @Unique
    private long jeirewired$lastGeneration = Long.MIN_VALUE;

    @Unique
    private java.util.Set<IListElement<?>> jeirewired$lastResults;

    @Unique
    private long jeirewired$queryStarted;

    @Unique
    private int jeirewired$profiledQueries;

    @Shadow
    public abstract Collection<IListElement<?>> getAllIngredients();

    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        // Asks for the copy under the current generation, which add raises while invalidating the
        // domain.
        return this.jeirewired$compactDomain.get(this.jeirewired$generation);
    }

    /**
     * The map argument is dropped, so getSearchResults collects its matches into the set from
     * SearchIntersection.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private java.util.Set<IListElement<?>> jeirewired$compactResultSet(java.util.Map<IListElement<?>, Boolean> ignored) {
        return SearchIntersection.newResultSet();
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo callback) {
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            // The build is labelled jei-search-domain for QapiCpuWork, and the last argument
            // passes whether RegistrationWork is enabled.
            this.jeirewired$compactDomain.getOrSchedule(
                this.jeirewired$generation,
                this::getAllIngredients,
                work -> QapiCpuWork.submit("jei-search-domain", work),
                RegistrationWork.enabled()
            );
        }
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<java.util.Set<IListElement<?>>> callback) {
        // Zero means no id has been taken yet. It is assigned here at HEAD, so the RETURN hook
        // finds it set when it stores the result.
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(
                this.jeirewired$generation,
                this::getAllIngredients,
                work -> QapiCpuWork.submit("jei-search-domain", work),
                RegistrationWork.enabled()
            );
        }
        java.util.Set<IListElement<?>> cached = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        // A null result is a miss, so the original search runs.
        if (cached != null) {
            callback.setReturnValue(cached);
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<java.util.Set<IListElement<?>>> callback) {
        java.util.Set<IListElement<?>> result = callback.getReturnValue();
        IListElement<?>[] domain = null;
        // The compact copy is attached only for tokens of at least two characters whose result has
        // more than 2048 entries.
        if (FocusedPass.ENABLED
            && SearchDiagnostics.cacheEnabled()
            && tokenInfo.token().length() >= 2
            && result != null
            && result.size() > 2048) {
            domain = this.jeirewired$compactDomain.get(this.jeirewired$generation);
        }
        // The store runs for every completed search, with a null result included, and the domain
        // stays null unless the check above passed.
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, result, domain);
    }

    /**
     * Runs at HEAD, so the generation moves on before the add changes the ingredient list, even if
     * the add then fails.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(
        IListElementInfo<T> info,
        IIngredientManager ingredientManager,
        CallbackInfo callback
    ) {
        this.jeirewired$generation++;
        this.jeirewired$lastResults = null;
        // The copy is dropped so the next search schedules a new one for the new generation.
        this.jeirewired$compactDomain.invalidate();
    }
}
