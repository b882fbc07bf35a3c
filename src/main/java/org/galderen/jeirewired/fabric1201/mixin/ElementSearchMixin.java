/*
 * Wraps JEI's element search with caches keyed by a generation counter that moves on at the head
 * of each add. On entry to getSearchResults it tries this instance's recent-results cache and then
 * the shared SearchResultCache, returning early on a hit. On a miss it keeps the token in a field
 * so the return hook can store the computed set in both caches. A compact copy of the full
 * ingredient list is built in the background per generation and passed along with large results.
 * When diagnostics are on, the first eight uncached queries and their cache writes are timed.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.AsyncSearchDomain;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.FocusedPass;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.RecentSearchCache;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.RegistrationWork;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchResultCache;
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
    @Unique
    private final AsyncSearchDomain jeirewired$compactDomain = new AsyncSearchDomain();

    @Shadow
    public abstract Collection<IListElement<?>> getAllIngredients();

    @Override
    public IListElement<?>[] jeirewired$searchDomain() {
        // Hands out the compact copy built for the current generation; what comes back before the
        // background build finishes is up to AsyncSearchDomain.
        return this.jeirewired$compactDomain.get(this.jeirewired$generation);
    }

    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$compactResultSet(Map<IListElement<?>, Boolean> pending) {
        // The map JEI would wrap is ignored, so the search fills a set made by SearchIntersection.
        return SearchIntersection.newResultSet();
    }
    @Unique
    private long jeirewired$generation;

    @Unique
    private long jeirewired$searchId;

    @Unique
    private final RecentSearchCache jeirewired$recentResults = new RecentSearchCache();

    @Unique
    private long jeirewired$queryStarted;

    @Unique
    private int jeirewired$profiledQueries;

    @Unique
    private ElementPrefixParser.TokenInfo jeirewired$activeTokenInfo;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prepareCompactDomain(CallbackInfo ci) {
        if (!FocusedPass.ENABLED || !SearchDiagnostics.cacheEnabled()) {
            return;
        }
        // Schedules the compact copy for generation 0 on the shared CPU pool, reading
        // getAllIngredients as its source.
        this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation, this::getAllIngredients, task -> QapiCpuWork.submit("jei-search-domain", task), RegistrationWork.enabled());
    }

    @Inject(method = "getSearchResults", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCache(ElementPrefixParser.TokenInfo tokenInfo, CallbackInfoReturnable<Set<IListElement<?>>> callbackInfo) {
        // After an add the generation has moved on, so the copy for it is scheduled here if missing.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$compactDomain.getOrSchedule(this.jeirewired$generation, this::getAllIngredients, task -> QapiCpuWork.submit("jei-search-domain", task), RegistrationWork.enabled());
        }
        // Set before the cache checks; each hit clears it again, so writeCache skips storing if it
        // is reached.
        this.jeirewired$activeTokenInfo = tokenInfo;
        // With diagnostics on, queries one to eight are timed; from the ninth on, queryStarted
        // stays 0.
        if (SearchDiagnostics.enabled() && this.jeirewired$profiledQueries < 8) {
            this.jeirewired$queryStarted = System.nanoTime();
        }
        if (SearchDiagnostics.cacheEnabled()) {
            // Keyed by generation, prefix info and token text together, so the same token under
            // another prefix is a separate entry.
            Set<IListElement<?>> recent = this.jeirewired$recentResults.get(this.jeirewired$generation, tokenInfo.prefixInfo(), tokenInfo.token());
            if (recent != null) {
                SearchDiagnostics.cacheHit();
                callbackInfo.setReturnValue(recent);
                this.jeirewired$activeTokenInfo = null;
                return;
            }
        }

        // The id is assigned lazily on the first search rather than in the constructor.
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = SearchResultCache.get(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo);
        if (results != null) {
            callbackInfo.setReturnValue(results);
            this.jeirewired$activeTokenInfo = null;
        }
    }

    @Inject(method = "getSearchResults", at = @At("RETURN"))
    private void jeirewired$writeCache(CallbackInfoReturnable<Set<IListElement<?>>> callbackInfo) {
        ElementPrefixParser.TokenInfo tokenInfo = this.jeirewired$activeTokenInfo;
        this.jeirewired$activeTokenInfo = null;
        if (tokenInfo == null) {
            return;
        }
        if (this.jeirewired$searchId == 0L) {
            this.jeirewired$searchId = SearchResultCache.nextSearchId();
        }
        Set<IListElement<?>> results = callbackInfo.getReturnValue();
        // Captured before queryStarted is reset below, because the store timing further down
        // depends on it.
        boolean traceCacheWrite = this.jeirewired$queryStarted != 0L;
        if (this.jeirewired$queryStarted != 0L) {
            SearchDiagnostics.coldToken(tokenInfo.token(), results == null ? 0 : results.size(), System.nanoTime() - this.jeirewired$queryStarted);
            this.jeirewired$queryStarted = 0L;
            this.jeirewired$profiledQueries++;
        }
        IListElement<?>[] domain = null;
        // Only tokens of two or more characters with over 2048 results get the compact copy: token
        // "ab" with 5000 results passes it, while "a", or "ab" with exactly 2048 results, passes
        // null.
        if (FocusedPass.ENABLED && SearchDiagnostics.cacheEnabled() && tokenInfo.token().length() >= 2
                && results != null && results.size() > 2048) {
            domain = this.jeirewired$compactDomain.get(this.jeirewired$generation);
        }
        // 0 marks an untimed store, so coldStore is only reported for timed queries.
        long putStart = traceCacheWrite ? System.nanoTime() : 0L;
        SearchResultCache.put(this.jeirewired$searchId, this.jeirewired$generation, tokenInfo, results, domain);
        if (putStart != 0L) {
            SearchDiagnostics.coldStore(tokenInfo.token(), System.nanoTime() - putStart);
        }
        if (SearchDiagnostics.cacheEnabled()) {
            this.jeirewired$recentResults.put(this.jeirewired$generation, tokenInfo.prefixInfo(), tokenInfo.token(), results);
        }
    }

    @Inject(method = "add", at = @At("HEAD"))
    private void jeirewired$invalidateCache(CallbackInfo callbackInfo) {
        // Bumping first means the recent cache is invalidated against the new generation and the
        // compact copy is dropped before any later search.
        this.jeirewired$generation++;
        this.jeirewired$recentResults.invalidate(this.jeirewired$generation);
        this.jeirewired$compactDomain.invalidate();
    }
}
