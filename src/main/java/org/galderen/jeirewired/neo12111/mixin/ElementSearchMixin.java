/*
 * Adds a result cache and a compact copy of the ingredient domain to JEI's ElementSearch. Each
 * instance takes a search id from SearchResultCache on its first search and keeps a generation
 * counter that starts at 0. The generation rises on every add, so later lookups and stores use a
 * new key. Both the constructor and every search schedule a domain copy for the current generation
 * on a CPU worker when FocusedPass and the cache are enabled. A search first tries the cache and
 * cancels the original body on a hit. Each completed search is stored, and large results also
 * carry the domain copy.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.neo12111.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.neo12111.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.neo12111.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.neo12111.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchResultCache;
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
     * Compact copy of the search domain, built asynchronously and looked up by generation; it is
     * cleared on every add.
     */
    @Unique
    private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();

    /**
     * A search id of 0 means no id has been taken yet. The generation counts add calls since
     * construction.
     */
    @Unique
    private long jeirewired$searchId, jeirewired$generation;

    @Unique private String jeirewired$lastToken;
    @Unique private Object jeirewired$lastPrefix;

    @Shadow
    public abstract Collection<IListElement<?>> getAllIngredients();

    /**
     * Hands the current generation's domain copy to other code through SearchDomainOwner, such as
     * the deduplication and empty-order paths in IngredientFilterMixin.
     */
    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        return jeirewired$compactDomain.get(jeirewired$generation);
    }

    /**
     * Swaps JEI's map-backed set for the set built by SearchIntersection, so each search result
     * uses that set type.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> rawResults) {
        return SearchIntersection.newResultSet();
    }

    @Unique private long jeirewired$lastGeneration = Long.MIN_VALUE;
    @Unique private Set<IListElement<?>> jeirewired$lastResults;

    @Unique private long jeirewired$queryStarted;
    @Unique private int jeirewired$profiledQueries;

    /**
     * Schedules the generation-0 domain copy once construction finishes. getAllIngredients is
     * passed as a method reference, so the ingredients are read when the work runs, not here.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo ci) {
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled());
        }
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$returnCachedSearch(
            ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // The id is taken lazily on the first search and kept afterwards, because 0 marks an
        // unassigned id.
        if (jeirewired$searchId == 0L) jeirewired$searchId = SearchResultCache.nextSearchId();
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            jeirewired$compactDomain.getOrSchedule(
                    jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled());
        }
        // The key is this search's id, the current generation and the token info. A non-null hit
        // becomes the return value and cancels JEI's search.
        Set<IListElement<?>> cached = SearchResultCache.get(
                jeirewired$searchId, jeirewired$generation, tokenInfo);
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$cacheSearchResult(
            ElementPrefixParser.TokenInfo tokenInfo,
            CallbackInfoReturnable<Set<IListElement<?>>> cir) {

        Set<IListElement<?>> result = cir.getReturnValue();

        // The domain copy is attached only for tokens of at least two characters with more than
        // 2048 results. For example, token "ab" with 3000 results gets the domain, but token "a"
        // or a result of 2048 does not. The result is stored either way, with a null domain in the
        // other cases.
        IListElement<?>[] domain = null;
        if (FocusedPass.ENABLED
                && SearchDiagnostics.cacheEnabled()
                && tokenInfo.token().length() >= 2
                && result != null
                && result.size() > 2048) {
            domain = jeirewired$compactDomain.get(jeirewired$generation);
        }

        SearchResultCache.put(
                jeirewired$searchId,
                jeirewired$generation,
                tokenInfo, result,
                domain);
    }

    /**
     * Runs before each add. It moves the generation on, so cached results from before the add are
     * no longer looked up, and it drops the domain copy so the next search schedules a fresh one.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private <T> void jeirewired$invalidateCache(
            IListElementInfo<T> info,
            IIngredientManager ingredientManager,
            CallbackInfo ci) {
        jeirewired$generation++;
        jeirewired$lastResults = null;
        jeirewired$compactDomain.invalidate();
    }
}
