/*
 * Speeds up IngredientFilter by caching at three levels: final per-type ingredient lists keyed by
 * filter text and a generation, a visible list captured while the constructor computes hidden
 * state, and an empty-query order derived from the search domain. During construction each
 * updateHiddenState call is redirected to collect visible elements; at constructor return they are
 * either kept in native rank order or pre-sorted into a SortedResultCache snapshot. The first
 * empty query in getIngredientListUncached consumes that captured list once, and other searches
 * pass through redirected intersection, distinct and sorted steps. Events that add, remove, hide
 * or reorder ingredients bump the generation or drop the captured lists.
 */
package org.galderen.jeirewired.mixin;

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

import org.galderen.shared.jeirewired.EmptySearchOrder;
import org.galderen.shared.jeirewired.NativeRankOrder;
import org.galderen.shared.jeirewired.RecentIngredientListCache;
import org.galderen.shared.jeirewired.SearchDiagnostics;
import org.galderen.shared.jeirewired.SearchDistinct;
import org.galderen.shared.jeirewired.SearchDomainOwner;
import org.galderen.shared.jeirewired.SearchIntersection;
import org.galderen.shared.jeirewired.SearchWarmup;
import org.galderen.shared.jeirewired.SortedResultCache;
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
     * Read once from the system property jeirewired.disableNativeRankOrder; setting it to true
     * turns off every native-rank path below.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER = !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    /**
     * Order used for empty queries; dropped when ingredients are added, removed or re-sorted.
     */
    @Unique
    private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();

    @Shadow private IElementSearch elementSearch;
    @Shadow @Final
    private IFilterTextSource filterTextSource;
    @Shadow private Comparator<IListElement<?>> ingredientComparator;

    /**
     * Keys this filter's entries in SortedResultCache; 0 until assigned, and replaced on each
     * sort-index change.
     */
    @Unique private long jeirewired$filterId;
    /**
     * Bumped by every invalidating event and compared by the recent-list cache on each read.
     */
    @Unique private long jeirewired$recentIngredientGeneration;
    @Unique private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();
    /**
     * One-shot results from construction: at most one of these two is set there, and each is
     * cleared on first use or by any invalidation.
     */
    @Unique private SortedResultCache.Snapshot jeirewired$initialOrder;
    @Unique private List<IListElement<?>> jeirewired$initialNativeOrder;
    /**
     * Counts updateHiddenState calls in the constructor and is compared with the capacity to set
     * initialUidDomainComplete.
     */
    @Unique private int jeirewired$initialElementCount;
    @Unique private boolean jeirewired$initialUidDomainComplete;
    @Unique private boolean jeirewired$initialized;
    /**
     * Decided once, at the first element: whether visible elements are collected at all.
     */
    @Unique private boolean jeirewired$captureVisibility;
    @Unique private boolean jeirewired$visibilityCaptureChecked;
    @Unique private int jeirewired$initialVisibilityCapacity;
    /**
     * Visible elements in constructor order; released at constructor return.
     */
    @Unique private ArrayList<IListElement<?>> jeirewired$initiallyVisible;
    @Unique private long jeirewired$filterInitStarted;
    @Unique private long jeirewired$hiddenStateNanos;

    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$readRecentIngredientList(IIngredientType<T> ingredientType, CallbackInfoReturnable<List<T>> cir) {
        if (!SearchDiagnostics.cacheEnabled()) return;
        // The element list is materialized before it is read for the cache lookup.
        this.getElements();
        List<IElement<?>> elements = this.getElements();
        // Keyed by generation, ingredient type, the element list and the current filter text; a
        // hit returns the stored list unchanged, with an unchecked cast to the caller's type.
        List<?> cached = this.jeirewired$recentIngredientLists.get(
                this.jeirewired$recentIngredientGeneration, ingredientType, elements, this.filterTextSource.getFilterText());
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            cir.setReturnValue((List<T>) cached);
        } else {
            SearchDiagnostics.finalListCacheMiss();
        }
    }

    /**
     * A HEAD hit ends the call early, so this runs only on misses and stores the list under the
     * same key parts.
     */
    @Inject(method = "getFilteredIngredients", at = @At("RETURN"))
    private <T> void jeirewired$writeRecentIngredientList(IIngredientType<T> ingredientType, CallbackInfoReturnable<List<T>> cir) {
        if (!SearchDiagnostics.cacheEnabled()) return;
        this.jeirewired$recentIngredientLists.put(
                this.jeirewired$recentIngredientGeneration, ingredientType, this.getElements(),
                this.filterTextSource.getFilterText(), cir.getReturnValue());
        SearchDiagnostics.finalListCacheStore();
    }

    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        // Bumped before invalidate, so the cache is told the generation that later reads will use.
        this.jeirewired$recentIngredientGeneration++;
        this.jeirewired$recentIngredientLists.invalidate(this.jeirewired$recentIngredientGeneration);
    }

    @Shadow private boolean updateHiddenState(IListElement<?> ingredient) {
        throw new AssertionError();
    }

    @Shadow public abstract List<IElement<?>> getElements();
    @Shadow private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) {
        throw new AssertionError();
    }

    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(String filterText, CallbackInfoReturnable<Stream<ITypedIngredient<?>>> cir) {
        SortedResultCache.Snapshot snapshot = this.jeirewired$initialOrder;
        // An empty query first reuses the visible list captured during construction.
        if (filterText.isEmpty() && this.jeirewired$initialNativeOrder != null
                && this.jeirewired$initialUidDomainComplete) {
            List<IListElement<?>> nativeOrder = this.jeirewired$initialNativeOrder;
            // Cleared before use so the captured list serves a single query; later empty queries
            // take the paths below.
            this.jeirewired$initialNativeOrder = null;
            cir.setReturnValue(nativeOrder.stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is reused only if the search and comparator are the same objects as when it
        // was built.
        if (filterText.isEmpty() && snapshot != null
                && this.jeirewired$initialUidDomainComplete
                && snapshot.search() == this.elementSearch
                && snapshot.comparator() == this.ingredientComparator) {
            this.jeirewired$initialOrder = null;
            cir.setReturnValue(snapshot.sorted().stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The empty-order path needs an empty query, native rank order on, the default sort-index
        // comparator and a search that exposes its compact domain; anything else returns to JEI's
        // own code.
        if (!filterText.isEmpty() || !JEIREWIRED_NATIVE_RANK_ORDER
                || this.ingredientComparator != IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                || !(this.elementSearch instanceof SearchDomainOwner domainOwner)) {
            return;
        }
        // A null order falls through to JEI's computation.
        List<IListElement<?>> ordered = this.jeirewired$emptyOrder.get(
                domainOwner.jeirewired$searchDomain(), this.elementSearch.getAllIngredients());
        // Hidden elements in the cached order are dropped per query, so visibility changes do not
        // require rebuilding it.
        if (ordered != null) cir.setReturnValue(ordered.stream().filter(IListElement::isVisible).map(IListElement::getTypedIngredient));
    }

    /**
     * JEI's own cache reset also drops both one-shot constructor lists, so a later empty query is
     * computed fresh.
     */
    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo ci) {
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
    }

    /**
     * A changed ingredient set invalidates both the empty-query order and the recent lists.
     */
    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(CallbackInfo ci) {
        this.jeirewired$emptyOrder.invalidate();
        this.jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * require = 0 lets the hook apply without error when the named method is absent.
     */
    @Inject(method = "onIngredientsUpdated", at = @At("HEAD"), require = 0)
    private void jeirewired$invalidateUpdatedIngredients(CallbackInfo ci) {
        this.jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Each listed state change bumps only the recent-list generation; the captured lists and empty
     * order are left as they are.
     */
    @Inject(method = {
            "onEditModeChanged", "updateHidden", "onIngredientVisibilityChanged",
            "onIngredientsVisibilityChanged", "markSearchIndexDirty", "refreshSearch",
            "rebuildItemFilter", "onIngredientSortOrderConfigChanged",
            "onIngredientTypeSortOrderConfigChanged"
    }, at = @At("HEAD"), require = 0)
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo ci) {
        this.jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Wraps each updateHiddenState call the constructor makes: counts elements, times hidden-state
     * work when diagnostics are on, and collects visible elements when capture was chosen, passing
     * the original return value through.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(IngredientFilter instance, IListElement<?> element) {
        this.jeirewired$initialElementCount++;
        boolean profileStartup = SearchDiagnostics.enabled();
        // The init clock starts at the first element, so the reported init time runs from then to
        // constructor return.
        if (profileStartup && this.jeirewired$filterInitStarted == 0L) this.jeirewired$filterInitStarted = System.nanoTime();
        long hiddenStarted = profileStartup ? System.nanoTime() : 0L;
        boolean visibilityChanged = this.updateHiddenState(element);
        if (hiddenStarted != 0L) this.jeirewired$hiddenStateNanos += System.nanoTime() - hiddenStarted;
        // Decided once, after the first element's visibility is known.
        if (!this.jeirewired$visibilityCaptureChecked) {
            this.jeirewired$visibilityCaptureChecked = true;
            this.jeirewired$initialVisibilityCapacity = this.elementSearch.getAllIngredients().size();
            // Capture needs SortedResultCache to accept the size and the default sort-index
            // comparator; e.g. with 30000 ingredients the list is presized to 30000.
            this.jeirewired$captureVisibility = SortedResultCache.canCaptureInitialVisibility(this.jeirewired$initialVisibilityCapacity)
                    && this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (this.jeirewired$captureVisibility) this.jeirewired$initiallyVisible = new ArrayList<>(this.jeirewired$initialVisibilityCapacity);
        }
        // Checked after updateHiddenState, so isVisible reflects the state just computed.
        if (this.jeirewired$captureVisibility && element.isVisible()) this.jeirewired$initiallyVisible.add(element);
        return visibilityChanged;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo ci) {
        this.jeirewired$filterId = SortedResultCache.nextFilterId();
        this.jeirewired$initialized = true;
        // True only if the constructor visited as many elements as getAllIngredients held at the
        // first element, e.g. 30000 of 30000; a shortfall disables both empty-query reuses.
        this.jeirewired$initialUidDomainComplete =
                this.jeirewired$initialElementCount == this.jeirewired$initialVisibilityCapacity;
        boolean profileStartup = SearchDiagnostics.enabled();
        // Registers a deferred warm-up search for "stone ingot"; the empty forEach drains the
        // stream so its lazy steps actually run.
        SearchWarmup.filterCreated(() -> {
            long warmStarted = profileStartup ? System.nanoTime() : 0L;
            this.getIngredientListUncached("stone ingot").forEach(ignored -> {});
            if (warmStarted != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - warmStarted);
            }
        });
        ArrayList<IListElement<?>> initiallyVisible = this.jeirewired$initiallyVisible;
        long initialPrewarmNanos = 0L;
        if (initiallyVisible != null) {
            long prewarmStarted = profileStartup ? System.nanoTime() : 0L;
            // A list already in native order is kept as an immutable copy, but only with a
            // complete domain; otherwise a sorted snapshot is prepared, and an ordered but
            // incomplete capture stores nothing.
            if (JEIREWIRED_NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(initiallyVisible)) {
                if (this.jeirewired$initialUidDomainComplete) {
                    this.jeirewired$initialNativeOrder = List.copyOf(initiallyVisible);
                }
            } else {
                this.jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                        this.jeirewired$filterId,
                        this.elementSearch,
                        initiallyVisible,
                        this.ingredientComparator,
                        IngredientSorterAccessor.jeirewired$getSortIndexComparator());
            }
            if (profileStartup) {
                initialPrewarmNanos = System.nanoTime() - prewarmStarted;
            }
            // Released so the collected elements are not held after construction.
            this.jeirewired$initiallyVisible = null;
        }
        if (profileStartup) {
            SearchDiagnostics.ingredientFilterInit(
                    System.nanoTime() - this.jeirewired$filterInitStarted,
                    this.jeirewired$hiddenStateNanos,
                    initiallyVisible == null ? 0 : initiallyVisible.size(),
                    initialPrewarmNanos);
        }
    }

    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo ci) {
        // Ignored until the constructor hook at RETURN has run; afterwards a new filter id keys
        // sorted entries and every ordering cache is dropped.
        if (!this.jeirewired$initialized) return;
        this.jeirewired$filterId = SortedResultCache.nextFilterId();
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
        this.jeirewired$emptyOrder.invalidate();
        this.jeirewired$invalidateRecentIngredientLists();
    }

    @Shadow private static <T> Set<T> intersection(List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    /**
     * The shadowed intersection is not called; SearchIntersection.intersect combines the per-token
     * sets instead.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    /**
     * Deduplication goes through SearchDistinct with the compact domain when the search exposes
     * one, or null otherwise.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(Stream<IListElement<?>> stream) {
        return SearchDistinct.sequential(
                stream,
                this.elementSearch instanceof SearchDomainOwner owner ? owner.jeirewired$searchDomain() : null);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(Stream<IListElement<?>> stream, Comparator<? super IListElement<?>> comparator) {
        if (this.jeirewired$filterId == 0) {
            this.jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        // A sorted search consumes both one-shot constructor lists; the snapshot is still passed
        // to SortedResultCache.sort.
        SortedResultCache.Snapshot warmSnapshot = this.jeirewired$initialOrder;
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
        // With the default comparator, candidates are materialized once so that, when
        // NativeRankOrder returns null, the same list is streamed again into the generic sort.
        if (JEIREWIRED_NATIVE_RANK_ORDER
                && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            List<IListElement<?>> candidates = stream.sequential().toList();
            List<IListElement<?>> nativeOrder = NativeRankOrder.order(candidates);
            if (nativeOrder != null) return nativeOrder.stream();
            stream = candidates.stream();
        }
        return SortedResultCache.sort(
                this.jeirewired$filterId, this.elementSearch, stream, comparator, warmSnapshot);
    }
}
