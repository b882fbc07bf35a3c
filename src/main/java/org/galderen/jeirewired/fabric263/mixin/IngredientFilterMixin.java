/*
 * Speeds up JEI's ingredient filter by reusing prepared orderings for the empty search, caching
 * per-type filtered lists, and swapping in its own intersection, de-duplication and sort steps.
 * While the constructor runs, each updateHiddenState call is redirected so it can count elements
 * and, when allowed, collect the visible ones. The RETURN hook then turns that buffer into a
 * one-shot order: either an immutable native-rank copy or a SortedResultCache snapshot.
 * getIngredientListUncached uses these one-shot orders for an empty filter text, then falls back
 * to EmptySearchOrder. State-change hooks clear the one-shot orders and bump the generation that
 * keys the recent per-type list cache.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.gui.filter.IFilterTextSource;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientFilter;
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.search.IElementSearch;

import org.galderen.jeirewired.fabric263.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.fabric263.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.fabric263.shared.jeirewired.TypedIngredientFilter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IngredientFilter.class, remap = false)
public abstract class IngredientFilterMixin {
    /**
     * Read once when the class loads. It is true unless the system property
     * jeirewired.disableNativeRankOrder is set to true, and it gates every native-rank path in
     * this mixin.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER =
            !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    /**
     * Empty-search ordering built over the whole search domain. It is reset when ingredients are
     * added or removed and when sort indexes go dirty.
     */
    @Unique
    private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();
    @Shadow private IElementSearch elementSearch;
    @Shadow @Final private IFilterTextSource filterTextSource;

    /**
     * Compared by identity with IngredientSorter's sort-index comparator to decide whether the
     * rank-based fast paths apply.
     */
    @Shadow(remap = false) private Comparator<IListElement<?>> ingredientComparator;

    /**
     * Key passed to SortedResultCache. It is assigned at constructor return, replaced when sort
     * indexes go dirty, and assigned lazily in the sort redirect if still 0.
     */
    @Unique private long jeirewired$filterId;
    /**
     * One-shot snapshot. The first empty search that matches it, or the first sort through the
     * redirect, consumes it, and invalidateCache also clears it.
     */
    @Unique private SortedResultCache.Snapshot jeirewired$initialOrder;
    /**
     * One-shot immutable copy of the initially visible elements, kept only when they are already
     * in native rank order and the domain count matched.
     */
    @Unique private java.util.List<IListElement<?>> jeirewired$initialNativeOrder;
    /**
     * Generation passed with every get, put and invalidate on the recent-list cache. It is only
     * ever incremented.
     */
    @Unique private long jeirewired$recentIngredientGeneration;
    @Unique private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();
    /**
     * Number of redirected updateHiddenState calls made during construction. At constructor return
     * it is compared with the search's ingredient count.
     */
    @Unique private int jeirewired$initialElementCount;
    /**
     * True when every ingredient in the search went through updateHiddenState. For example, 3
     * calls against a search of 3 gives true, and 2 against 3 gives false. It gates both one-shot
     * reuse paths in getIngredientListUncached.
     */
    @Unique private boolean jeirewired$initialUidDomainComplete;
    /**
     * Set only at constructor return, so a markSortIndexesDirty call made earlier is ignored.
     */
    @Unique private boolean jeirewired$initialized;
    /**
     * Decided once, on the first redirected call. Capture needs SortedResultCache to accept the
     * capacity and the comparator to be the sort-index comparator.
     */
    @Unique private boolean jeirewired$captureVisibility;
    @Unique private boolean jeirewired$visibilityCaptureChecked;
    @Unique private int jeirewired$initialVisibilityCapacity;
    /**
     * Visible elements in construction order, presized to the search's ingredient count. It is set
     * to null once the RETURN hook has used it.
     */
    @Unique private ArrayList<IListElement<?>> jeirewired$initiallyVisible;
    /**
     * Profiling only: the first call's start time and the summed time spent inside
     * updateHiddenState.
     */
    @Unique private long jeirewired$filterInitStarted;
    @Unique private long jeirewired$hiddenStateNanos;

    /**
     * Shadow of JEI's own method. The constructor redirect still calls it, so JEI's hidden-state
     * update keeps happening.
     */
    @Shadow(remap = false) private boolean updateHiddenState(IListElement<?> element) {
        throw new AssertionError();
    }
    @Shadow public abstract List<IElement<?>> getElements();

    /**
     * Called by the warmup task to run a throwaway search through the full uncached pipeline.
     */
    @Shadow(remap = false) private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) {
        throw new AssertionError();
    }

    /**
     * Tries three shortcuts for an empty filter text, in order: the native-rank copy, then the
     * matching snapshot, then EmptySearchOrder. If none sets a return value, JEI's own body runs.
     */
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true, remap = false)
    private void jeirewired$reuseInitialVisibleList(
            final String filterText,
            final CallbackInfoReturnable<Stream<ITypedIngredient<?>>> callback
    ) {
        // Read into a local so that clearing the field below does not affect the value being
        // returned.
        final SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        if (filterText.isEmpty()
                && jeirewired$initialNativeOrder != null
                && jeirewired$initialUidDomainComplete) {
            final java.util.List<IListElement<?>> ordered = jeirewired$initialNativeOrder;
            // Cleared before returning, so this copy serves at most one empty search. Later empty
            // searches fall through to the next paths.
            jeirewired$initialNativeOrder = null;
            callback.setReturnValue(ordered.stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is only used if the search and comparator are the very objects it was
        // prepared with; identity checks reject any later replacement.
        if (filterText.isEmpty()
                && initial != null
                && jeirewired$initialUidDomainComplete
                && initial.search() == this.elementSearch
                && initial.comparator() == this.ingredientComparator) {
            jeirewired$initialOrder = null;
            callback.setReturnValue(initial.sorted().stream().map(IListElement::getTypedIngredient));
            return;
        }
        // Third path: it applies only with the sort-index comparator and a search that exposes its
        // domain through SearchDomainOwner.
        if (filterText.isEmpty()
                && JEIREWIRED_NATIVE_RANK_ORDER
                && this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                && this.elementSearch instanceof SearchDomainOwner owner) {
            // The order is built from all ingredients, not only visible ones, so visibility is
            // filtered on every call below.
            final java.util.List<IListElement<?>> order = this.jeirewired$emptyOrder.get(
                    owner.jeirewired$searchDomain(),
                    this.elementSearch.getAllIngredients()
            );
            // When EmptySearchOrder returns null, no return value is set and JEI computes the list
            // itself.
            if (order != null) {
                callback.setReturnValue(order.stream()
                        .filter(IListElement::isVisible)
                        .map(IListElement::getTypedIngredient));
            }
        }
    }

    /**
     * Drops only the one-shot orders. The empty-order cache and the recent per-type lists are
     * handled by other hooks.
     */
    @Inject(method = "invalidateCache", at = @At("HEAD"), remap = false)
    private void jeirewired$clearInitialList(CallbackInfo callback) {
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
    }

    /**
     * Adding or removing ingredients changes the search domain, so both the empty-search order and
     * the per-type lists are dropped.
     */
    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"), remap = false)
    private void jeirewired$invalidateIngredientOrder(CallbackInfo callback) {
        this.jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Replaces JEI's per-type selection. With caching disabled it selects directly; otherwise it
     * looks up a list keyed by generation, type, the current element list and the filter text.
     */
    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true, remap = false)
    private <T> void jeirewired$filterIngredientType(
            final IIngredientType<T> type,
            final CallbackInfoReturnable<java.util.List<T>> callback
    ) {
        final List<IElement<?>> elements = getElements();
        if (!SearchDiagnostics.cacheEnabled()) {
            callback.setReturnValue(TypedIngredientFilter.select(elements, type));
            return;
        }
        final String filterText = filterTextSource.getFilterText();
        final java.util.List<?> cached = this.jeirewired$recentIngredientLists.get(
                this.jeirewired$recentIngredientGeneration,
                type,
                elements,
                filterText
        );
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            // The unchecked cast holds because the only put stores the List<T> selected for that
            // same type key.
            @SuppressWarnings("unchecked")
            final java.util.List<T> result = (java.util.List<T>) cached;
            callback.setReturnValue(result);
            return;
        }

        // On a miss it selects, stores the result under the current generation, and returns that
        // same list.
        SearchDiagnostics.finalListCacheMiss();
        final java.util.List<T> result = TypedIngredientFilter.select(elements, type);
        this.jeirewired$recentIngredientLists.put(
                this.jeirewired$recentIngredientGeneration,
                type,
                elements,
                filterText,
                result
        );
        SearchDiagnostics.finalListCacheStore();
        callback.setReturnValue(result);
    }

    /**
     * Increments first, then passes the new generation to the cache's invalidate, so the stored
     * generation and the cache stay in step.
     */
    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        this.jeirewired$recentIngredientGeneration++;
        this.jeirewired$recentIngredientLists.invalidate(this.jeirewired$recentIngredientGeneration);
    }

    /**
     * require = 0 means a listed method missing from JEI does not fail the mixin. Each one present
     * bumps the generation at its start.
     */
    @Inject(method = {
            "onIngredientsUpdated",
            "onEditModeChanged",
            "updateHidden",
            "onIngredientVisibilityChanged",
            "onIngredientsVisibilityChanged",
            "markSearchIndexDirty",
            "refreshSearch",
            "rebuildItemFilter",
            "onIngredientSortOrderConfigChanged",
            "onIngredientTypeSortOrderConfigChanged"
    }, at = @At("HEAD"), require = 0)
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo callback) {
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Wraps each updateHiddenState call in the constructor. It times the call when profiling and,
     * on the first call, decides whether visible elements will be captured.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(
            final IngredientFilter instance,
            final IListElement<?> element
    ) {
        this.jeirewired$initialElementCount++;
        final boolean profile = SearchDiagnostics.enabled();
        // Only the first call records the overall start time; a started value of 0 below means the
        // call is not timed.
        if (profile && this.jeirewired$filterInitStarted == 0L) {
            this.jeirewired$filterInitStarted = System.nanoTime();
        }
        final long started = profile ? System.nanoTime() : 0L;
        final boolean changed = updateHiddenState(element);
        if (started != 0L) {
            this.jeirewired$hiddenStateNanos += System.nanoTime() - started;
        }
        // Runs once. The capacity is the search's full ingredient count; it is later compared with
        // the call count to judge domain completeness.
        if (!this.jeirewired$visibilityCaptureChecked) {
            this.jeirewired$visibilityCaptureChecked = true;
            this.jeirewired$initialVisibilityCapacity = this.elementSearch.getAllIngredients().size();
            this.jeirewired$captureVisibility = SortedResultCache.canCaptureInitialVisibility(
                    this.jeirewired$initialVisibilityCapacity)
                    && this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (this.jeirewired$captureVisibility) {
                this.jeirewired$initiallyVisible = new ArrayList<>(this.jeirewired$initialVisibilityCapacity);
            }
        }
        // Visibility is read after updateHiddenState has run, so the captured list reflects the
        // updated hidden state.
        if (this.jeirewired$captureVisibility && element.isVisible()) {
            this.jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    /**
     * Runs after every constructor-time updateHiddenState call has been counted. If none ran,
     * count and capacity are both 0, so the domain flag is true but nothing was captured.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo callback) {
        this.jeirewired$filterId = SortedResultCache.nextFilterId();
        this.jeirewired$initialized = true;
        this.jeirewired$initialUidDomainComplete =
                this.jeirewired$initialElementCount == this.jeirewired$initialVisibilityCapacity;
        final boolean profile = SearchDiagnostics.enabled();
        // Hands SearchWarmup a task that runs one sample search. The forEach drains the stream so
        // the whole pipeline actually executes, and the result is discarded.
        SearchWarmup.filterCreated(() -> {
            final long warmStarted = profile ? System.nanoTime() : 0L;
            this.getIngredientListUncached("stone ingot").forEach(ingredient -> { });
            if (warmStarted != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - warmStarted);
            }
        });
        final ArrayList<IListElement<?>> initiallyVisible = this.jeirewired$initiallyVisible;
        long prewarmNanos = 0L;
        if (initiallyVisible != null) {
            final long prewarmStarted = profile ? System.nanoTime() : 0L;
            // If the captured elements are already in native rank order, only an immutable copy is
            // kept, and only when the domain is complete. Otherwise a sorted snapshot is prepared
            // through SortedResultCache.
            if (JEIREWIRED_NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(initiallyVisible)) {
                if (this.jeirewired$initialUidDomainComplete) {
                    this.jeirewired$initialNativeOrder = java.util.List.copyOf(initiallyVisible);
                }
            } else {
                this.jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                        this.jeirewired$filterId,
                        this.elementSearch,
                        initiallyVisible,
                        this.ingredientComparator,
                        IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                );
            }
            if (profile) {
                prewarmNanos = System.nanoTime() - prewarmStarted;
            }
            // Releases the capture buffer; the local copy is still used for the size reported
            // below.
            this.jeirewired$initiallyVisible = null;
        }
        if (profile) {
            SearchDiagnostics.ingredientFilterInit(
                    System.nanoTime() - this.jeirewired$filterInitStarted,
                    this.jeirewired$hiddenStateNanos,
                    initiallyVisible == null ? 0 : initiallyVisible.size(),
                    prewarmNanos
            );
        }
    }

    /**
     * Ignored before construction finishes. Afterwards it takes a fresh filter id for later
     * SortedResultCache.sort calls and drops every ordering derived from the old sort indexes.
     */
    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"), remap = false)
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo callback) {
        if (!this.jeirewired$initialized) {
            return;
        }
        this.jeirewired$filterId = SortedResultCache.nextFilterId();
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
        this.jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    @Shadow(remap = false) private static <T> Set<T> intersection(List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    /**
     * JEI's intersection of per-token search results is replaced by SearchIntersection.intersect.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"), remap = false)
    private Set<IListElement<?>> jeirewired$searchIntersection(final List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    /**
     * Stream.distinct in the uncached list is replaced by SearchDistinct.sequential. It gets the
     * search domain when the search exposes one, else null.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"), remap = false)
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(final Stream<IListElement<?>> candidates) {
        return SearchDistinct.sequential(
                candidates,
                this.elementSearch instanceof SearchDomainOwner owner ? owner.jeirewired$searchDomain() : null
        );
    }

    /**
     * Replaces the sort in the uncached list. Any search reaching this point consumes both
     * one-shot orders, and the snapshot is handed to SortedResultCache.sort.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"), remap = false)
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            Stream<IListElement<?>> candidates,
            final Comparator<? super IListElement<?>> comparator
    ) {
        // A value of 0 means no id has been assigned yet, so one is taken here.
        if (this.jeirewired$filterId == 0L) {
            this.jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        final SortedResultCache.Snapshot initial = this.jeirewired$initialOrder;
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
        if (JEIREWIRED_NATIVE_RANK_ORDER
                && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            // The candidates are collected into a list because a stream can be consumed only once.
            // If NativeRankOrder returns null, the same elements are re-streamed to the general
            // sort.
            final java.util.List<IListElement<?>> current = candidates.sequential().toList();
            final java.util.List<IListElement<?>> ordered = NativeRankOrder.order(current);
            if (ordered != null) {
                return ordered.stream();
            }
            candidates = current.stream();
        }
        return SortedResultCache.sort(this.jeirewired$filterId, this.elementSearch, candidates, comparator, initial);
    }
}
