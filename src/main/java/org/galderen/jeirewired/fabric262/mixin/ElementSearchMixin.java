/*
 * Adds result caching and a compact search domain to JEI's ElementSearch. Each instance keeps a
 * generation counter. The constructor and every search schedule a background copy of all
 * ingredients for that generation through QapiCpuWork, which is exposed to other code through
 * SearchDomainOwner. Searches are answered from SearchResultCache when a stored set exists, and
 * computed results are stored there, with the domain attached for large ones. An add bumps the
 * generation and invalidates the domain before the element is inserted.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.fabric262.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.fabric262.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.fabric262.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.fabric262.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchResultCache;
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
    @Shadow public abstract Collection<IListElement<?>> getAllIngredients();
    /**
     * Holds the ingredient array copy; get and getOrSchedule are always called with the current
     * generation.
     */
    @Unique private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();
    @Unique private long jeirewired$searchId;
    @Unique private long jeirewired$generation;
    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;
    @Override public IListElement<?>[] jeirewired$searchDomain() {
        return jeirewired$compactDomain.get(jeirewired$generation);
    }
    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;
    /**
     * Replaces the set that getSearchResults builds from a map with one from SearchIntersection;
     * the map passed in is ignored.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> allMatches) {
        return SearchIntersection.newResultSet();
    }
    @Unique private long jeirewired$queryStarted;
    @Unique private int jeirewired$profiledQueries;
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo callback) {
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            // The ingredient list is passed as a method reference rather than read here, and the
            // work is handed to QapiCpuWork under the label jei-search-domain.
            jeirewired$compactDomain.getOrSchedule(jeirewired$generation, this::getAllIngredients, work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }
    }
    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        // Zero means unassigned; the id is drawn once and then keys every cache read and write of
        // this instance.
        if (jeirewired$searchId == 0L) {
            jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(jeirewired$generation, this::getAllIngredients, work -> QapiCpuWork.submit("jei-search-domain", work), RegistrationWork.enabled());
        }
        // On a hit the original search is cancelled and the stored set is returned.
        Set<IListElement<?>> cached = SearchResultCache.get(jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) {
            callback.setReturnValue(cached);
        }
    }
    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callback) {
        Set<IListElement<?>> result = callback.getReturnValue();
        // The domain is attached only for results above 0x800 elements from tokens of at least two
        // characters; smaller or null results are stored with a null domain. E.g. a one-letter
        // token never gets a domain, whatever its result size.
        IListElement<?>[] domain = FocusedPass.ENABLED
            && SearchDiagnostics.cacheEnabled()
            && tokenInfo.token().length() >= 2
            && result != null
            && result.size() > 0x800
            ? jeirewired$compactDomain.get(jeirewired$generation) : null;
        SearchResultCache.put(jeirewired$searchId, jeirewired$generation, tokenInfo, result, domain);
    }
    /**
     * Runs before add's body, unlike the low-memory variant, so the generation and the domain are
     * already invalidated while the element is being inserted.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$beginRefinement(IListElementInfo<T> elementInfo, IIngredientManager ingredientManager, CallbackInfo callback) {
        jeirewired$generation++;
        jeirewired$lastResults = null;
        jeirewired$compactDomain.invalidate();
    }
}
