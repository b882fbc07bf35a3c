/*
 * Adds caching around JEI's element search, keyed by a generation counter that rises on every add.
 * A compact copy of all ingredients is scheduled as background work at construction and again
 * before each search, and other code reads it through jeirewired$searchDomain. getSearchResults is
 * wrapped twice: the HEAD hook returns a set from the recent cache or the shared SearchResultCache
 * when one matches, and the RETURN hook stores the computed set in both. The token is handed from
 * HEAD to RETURN through one field, so a second call starting before the first returns would
 * overwrite it.
 */
package org.galderen.jeirewired.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.forge1211.shared.jeirewired.FocusedPass;
import org.galderen.shared.jeirewired.QapiCpuWork;
import org.galderen.shared.jeirewired.RecentSearchCache;
import org.galderen.shared.jeirewired.RegistrationWork;
import org.galderen.shared.jeirewired.SearchDiagnostics;
import org.galderen.shared.jeirewired.SearchDomainOwner;
import org.galderen.shared.jeirewired.SearchIntersection;
import org.galderen.shared.jeirewired.SearchResultCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Implementing SearchDomainOwner lets IngredientFilterMixin reach the compact domain through an
 * instanceof check on its elementSearch.
 */
@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchMixin implements SearchDomainOwner {

    /**
     * Holds the compact ingredient array for a generation; add clears it, and getOrSchedule starts
     * a rebuild.
     */
    @Unique
    private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();
    /**
     * Identifies this search in the shared SearchResultCache; 0 means not yet assigned, and the
     * first read or write fetches an id.
     */
    @Unique
    private long jeirewired$searchId;
    /**
     * Counts add calls and is passed to every cache lookup here, so results stored before an add
     * are looked up under an older generation.
     */
    @Unique
    private long jeirewired$generation;

    @Shadow
    public abstract Collection<IListElement<?>> getAllIngredients();

    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        return this.jeirewired$compactDomain.get(this.jeirewired$generation);
    }

    /**
     * The map JEI passes in is discarded, and getSearchResults gets its result set from
     * SearchIntersection.newResultSet instead.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> elementMap) {
        return SearchIntersection.newResultSet();
    }

    /**
     * Per-instance cache keyed by generation, prefix info and token, checked before the shared
     * SearchResultCache.
     */
    @Unique
    private final RecentSearchCache jeirewired$recentResults = new RecentSearchCache();
    /**
     * Start time of a timed query, or 0 when the query is untimed; the RETURN hook treats a
     * non-zero value as the signal to record timing.
     */
    @Unique
    private long jeirewired$queryStarted;
    /**
     * Counts queries whose timing was recorded at RETURN; once it reaches 8, no further start
     * times are taken.
     */
    @Unique
    private int jeirewired$profiledQueries;
    /**
     * Carries the token from the HEAD hook to the RETURN hook; null means nothing should be
     * stored.
     */
    @Unique
    private ElementPrefixParser.TokenInfo jeirewired$activeTokenInfo;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo ci) {
        // The domain for generation 0 is only prepared when both the focused pass and caching are
        // on.
        if (!FocusedPass.ENABLED || !SearchDiagnostics.cacheEnabled()) {
            return;
        }
        // getOrSchedule receives the ingredient supplier, a submitter that passes the work to
        // QapiCpuWork.submit under the name jei-search-domain, and the flag from
        // RegistrationWork.enabled().
        this.jeirewired$compactDomain.getOrSchedule(
                this.jeirewired$generation,
                this::getAllIngredients,
                work -> QapiCpuWork.submit("jei-search-domain", work),
                RegistrationWork.enabled()
        );
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo prefixTokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(
                    this.jeirewired$generation,
                    this::getAllIngredients,
                    work -> QapiCpuWork.submit("jei-search-domain", work),
                    RegistrationWork.enabled()
            );
        }
        // Set before the lookups so the RETURN hook can store the result; each cache hit below
        // clears it again.
        this.jeirewired$activeTokenInfo = prefixTokenInfo;
        if (SearchDiagnostics.enabled() && this.jeirewired$profiledQueries < 8) {
            this.jeirewired$queryStarted = System.nanoTime();
        }
        if (SearchDiagnostics.cacheEnabled()) {
            Set<IListElement<?>> recent = this.jeirewired$recentResults.get(
                    this.jeirewired$generation,
                    prefixTokenInfo.prefixInfo(),
                    prefixTokenInfo.token()
            );
            if (recent != null) {
                SearchDiagnostics.cacheHit();
                cir.setReturnValue(recent);
                // A hit leaves nothing to store, so the pending token is dropped.
                this.jeirewired$activeTokenInfo = null;
                return;
            }
        }
        // searchId 0 means unassigned; the first lookup allocates one.
        if (this.jeirewired$searchId == 0) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        // The shared cache is keyed by search id, generation and the full token info, not just
        // prefix and token.
        Set<IListElement<?>> cached = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, prefixTokenInfo);
        // Unlike a recent-cache hit, this hit is not counted through SearchDiagnostics.cacheHit.
        if (cached != null) {
            cir.setReturnValue(cached);
            this.jeirewired$activeTokenInfo = null;
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(CallbackInfoReturnable<Set<IListElement<?>>> cir) {
        // Reading and clearing the pending token first means a call with no stored token records
        // nothing.
        ElementPrefixParser.TokenInfo prefixTokenInfo = this.jeirewired$activeTokenInfo;
        this.jeirewired$activeTokenInfo = null;
        if (prefixTokenInfo == null) return;

        if (this.jeirewired$searchId == 0) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = cir.getReturnValue();
        // Taken before queryStarted is reset, so the store below is timed for exactly the queries
        // whose search was timed.
        boolean profiledQuery = this.jeirewired$queryStarted != 0L;
        if (this.jeirewired$queryStarted != 0L) {
            // A null result set is reported as 0 elements.
            SearchDiagnostics.coldToken(prefixTokenInfo.token(), results == null ? 0 : results.size(), System.nanoTime() - this.jeirewired$queryStarted);
            this.jeirewired$queryStarted = 0L;
            this.jeirewired$profiledQueries++;
        }
        IListElement<?>[] domain = null;
        // The compact domain goes with the stored result only for tokens of 2 or more characters
        // with over 2048 results, e.g. a 3-letter token matching 5000 elements; a 1-letter token
        // or 2000 results store a null domain.
        if (FocusedPass.ENABLED
                && SearchDiagnostics.cacheEnabled()
                && prefixTokenInfo.token().length() >= 2
                && results != null
                && results.size() > 2048) {
            domain = this.jeirewired$compactDomain.get(this.jeirewired$generation);
        }
        long storeStarted = profiledQuery ? System.nanoTime() : 0L;
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, prefixTokenInfo, results, domain);
        if (storeStarted != 0L) {
            SearchDiagnostics.coldStore(prefixTokenInfo.token(), System.nanoTime() - storeStarted);
        }
        if (SearchDiagnostics.cacheEnabled()) {
            // The recent cache is filled only when caching is on, even though the shared cache
            // above is written every time.
            this.jeirewired$recentResults.put(this.jeirewired$generation, prefixTokenInfo.prefixInfo(), prefixTokenInfo.token(), results);
        }
    }

    /**
     * Bumping the generation first means the recent-cache invalidation and all later lookups use
     * the new value; the dropped domain is rescheduled at the next getSearchResults.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private void jeirewired$invalidateCache(CallbackInfo ci) {
        this.jeirewired$generation++;
        this.jeirewired$recentResults.invalidate(this.jeirewired$generation);
        this.jeirewired$compactDomain.invalidate();
    }
}
