/*
 * Speeds up JEI's IngredientFilter by reusing orderings and lists it would otherwise rebuild.
 * During construction each updateHiddenState call is wrapped to count elements and, under the
 * sort-index comparator and when SortedResultCache allows it, record the visible ones; at the end
 * that list becomes either a ready native order or a sorted snapshot. The first empty-filter query
 * consumes one of these, later ones use EmptySearchOrder, and filtered queries pass through
 * redirected distinct, sort and intersection steps. Typed lists from getFilteredIngredients are
 * cached per generation, which ingredient, visibility, sort and config changes move forward.
 */
package org.galderen.jeirewired.neo263.mixin;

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

import org.galderen.jeirewired.neo263.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.neo263.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.neo263.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.neo263.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.neo263.shared.jeirewired.TypedIngredientFilter;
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
    @Shadow
    @Final
    private IFilterTextSource filterTextSource;

    @Shadow
    private IElementSearch elementSearch;

    @Shadow
    private Comparator<IListElement<?>> ingredientComparator;

    @Shadow
    private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) {
        throw new AssertionError();
    }

    /**
     * Tries three answers for an empty filter in order: the captured native order, the prepared
     * snapshot, then EmptySearchOrder over the search domain; otherwise JEI's method runs.
     */
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(String filterText, CallbackInfoReturnable<Stream<ITypedIngredient<?>>> callback) {
        SortedResultCache.Snapshot initial = this.jeirewired$initialOrder;
        // The native order is served once and cleared, and only if construction checked as many
        // elements as the search holds.
        if (filterText.isEmpty() && this.jeirewired$initialNativeOrder != null && this.jeirewired$initialUidDomainComplete) {
            List<IListElement<?>> ordered = this.jeirewired$initialNativeOrder;
            this.jeirewired$initialNativeOrder = null;
            callback.setReturnValue(ordered.stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is trusted only for the same element search and comparator instances this
        // filter still holds, and it too is consumed on use.
        if (filterText.isEmpty() && initial != null && this.jeirewired$initialUidDomainComplete && initial.search() == this.elementSearch && initial.comparator() == this.ingredientComparator) {
            this.jeirewired$initialOrder = null;
            callback.setReturnValue(initial.sorted().stream().map(IListElement::getTypedIngredient));
            return;
        }
        // EmptySearchOrder is used only for an empty filter with native rank order on and the
        // sort-index comparator in place.
        if (!filterText.isEmpty() || !NATIVE_RANK_ORDER || this.ingredientComparator != IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            return;
        }
        if (!(this.elementSearch instanceof SearchDomainOwner owner)) {
            return;
        }

        List<IListElement<?>> order = this.jeirewired$emptyOrder.get(owner.jeirewired$searchDomain(), this.elementSearch.getAllIngredients());
        if (order == null) {
            return;
        }

        // Visibility is checked on every call, so elements hidden after the order was built are
        // left out.
        callback.setReturnValue(order.stream().filter(IListElement::isVisible).map(IListElement::getTypedIngredient));
    }

    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo callback) {
        // Clearing both one-shot lists whenever JEI clears its cache keeps them from answering
        // after the filter state changed.
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
    }

    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(CallbackInfo callback) {
        // Adding or removing ingredients changes both the empty-filter order and the typed lists,
        // so both are invalidated first.
        this.jeirewired$emptyOrder.invalidate();
        this.jeirewired$invalidateRecentIngredientLists();
    }

    @Shadow
    public abstract List<IElement<?>> getElements();

    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$filterIngredientType(IIngredientType<T> type, CallbackInfoReturnable<List<T>> callback) {
        // Results are cached by generation, type, element list and filter text; with caching off
        // the type is selected directly each time.
        List<IElement<?>> elements = this.getElements();
        if (!SearchDiagnostics.cacheEnabled()) {
            callback.setReturnValue(TypedIngredientFilter.select(elements, type));
            return;
        }

        String filterText = this.filterTextSource.getFilterText();
        List<?> cached = this.jeirewired$recentIngredientLists.get(this.jeirewired$recentIngredientGeneration, type, elements, filterText);
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            // The unchecked cast holds because entries are stored by the put below under the same
            // type key.
            callback.setReturnValue((List<T>) cached);
            return;
        }

        SearchDiagnostics.finalListCacheMiss();
        List<T> results = TypedIngredientFilter.select(elements, type);
        this.jeirewired$recentIngredientLists.put(this.jeirewired$recentIngredientGeneration, type, elements, filterText, results);
        SearchDiagnostics.finalListCacheStore();
        callback.setReturnValue(results);
    }

    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        // The generation moves before invalidate so the cache learns the new value and entries
        // under older ones stop matching.
        this.jeirewired$recentIngredientGeneration++;
        this.jeirewired$recentIngredientLists.invalidate(this.jeirewired$recentIngredientGeneration);
    }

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
        this.jeirewired$invalidateRecentIngredientLists();
    }

    @Shadow
    private boolean updateHiddenState(IListElement<?> element) {
        throw new AssertionError();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(IngredientFilter instance, IListElement<?> element) {
        // Counts every element checked during construction; the total is later compared with the
        // full ingredient count.
        this.jeirewired$initialElementCount++;
        boolean profile = SearchDiagnostics.enabled();
        if (profile && this.jeirewired$filterInitStarted == 0L) {
            this.jeirewired$filterInitStarted = System.nanoTime();
        }
        long started = profile ? System.nanoTime() : 0L;
        boolean changed = this.updateHiddenState(element);
        if (started != 0L) {
            this.jeirewired$hiddenStateNanos += System.nanoTime() - started;
        }

        // Decided once, on the first element: capture happens only if SortedResultCache accepts
        // the full ingredient count and the comparator is the sort-index one, with the list sized
        // to that count.
        if (!this.jeirewired$visibilityCaptureChecked) {
            this.jeirewired$visibilityCaptureChecked = true;
            this.jeirewired$initialVisibilityCapacity = this.elementSearch.getAllIngredients().size();
            this.jeirewired$captureVisibility = SortedResultCache.canCaptureInitialVisibility(this.jeirewired$initialVisibilityCapacity)
                    && this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (this.jeirewired$captureVisibility) {
                this.jeirewired$initiallyVisible = new ArrayList<>(this.jeirewired$initialVisibilityCapacity);
            }
        }
        // Visibility is read after updateHiddenState ran, so the list keeps JEI's visiting order
        // and only visible elements.
        if (this.jeirewired$captureVisibility && element.isVisible()) {
            this.jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    @Inject(
            method = "<init>",
            at = @At("RETURN")
    )
    private void jeirewired$prewarmInitialListOrder(CallbackInfo callback) {
        this.jeirewired$filterId = SortedResultCache.nextFilterId();
        this.jeirewired$initialized = true;
        // True only if every ingredient was checked: 10,000 ingredients and 10,000 calls give
        // true, 9,998 calls give false and turn off both initial-list fast paths.
        this.jeirewired$initialUidDomainComplete =
                this.jeirewired$initialElementCount == this.jeirewired$initialVisibilityCapacity;
        boolean profile = SearchDiagnostics.enabled();
        // Gives SearchWarmup a task that runs a full uncached search for a fixed text and discards
        // the results, timing it when profiling.
        SearchWarmup.filterCreated(() -> {
            long warmStarted = profile ? System.nanoTime() : 0L;
            this.getIngredientListUncached("stone ingot").forEach(ingredient -> {});
            if (warmStarted != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - warmStarted);
            }
        });
        ArrayList<IListElement<?>> initiallyVisible = this.jeirewired$initiallyVisible;
        long prewarmNanos = 0L;
        if (initiallyVisible != null) {
            long prewarmStarted = profile ? System.nanoTime() : 0L;
            // A list already in native rank order is copied as is when the domain is complete;
            // otherwise SortedResultCache prepares a snapshot from it with the filter's and the
            // sort-index comparator.
            if (NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(initiallyVisible)) {
                if (this.jeirewired$initialUidDomainComplete) {
                    this.jeirewired$initialNativeOrder = List.copyOf(initiallyVisible);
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

    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo callback) {
        // The guard skips calls before construction finished; afterwards a new filter id keeps
        // entries sorted under the old order from being reused.
        if (this.jeirewired$initialized) {
            this.jeirewired$filterId = SortedResultCache.nextFilterId();
            this.jeirewired$initialOrder = null;
            this.jeirewired$initialNativeOrder = null;
            this.jeirewired$emptyOrder.invalidate();
            this.jeirewired$invalidateRecentIngredientLists();
        }
    }

    @Shadow
    private static <T> Set<T> intersection(List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(Stream<IListElement<?>> candidates) {
        // Deduplicates with SearchDistinct, passing the compact search domain when the element
        // search offers one and null otherwise.
        return SearchDistinct.sequential(candidates,
                this.elementSearch instanceof SearchDomainOwner owner
                        ? owner.jeirewired$searchDomain()
                        : null);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator
    ) {
        // A zero id means none was drawn yet, so one is taken before it serves as a cache key.
        if (this.jeirewired$filterId == 0L) {
            this.jeirewired$filterId = SortedResultCache.nextFilterId();
        }

        // Any filtered search consumes both initial lists; the snapshot is passed on to
        // SortedResultCache.sort.
        SortedResultCache.Snapshot initial = this.jeirewired$initialOrder;
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
        if (NATIVE_RANK_ORDER && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            // The stream is collected so it can be streamed again when NativeRankOrder returns
            // null and the comparator sort is used.
            List<IListElement<?>> current = candidates.sequential().toList();
            List<IListElement<?>> ordered = NativeRankOrder.order(current);
            if (ordered != null) {
                return ordered.stream();
            }
            candidates = current.stream();
        }
        return SortedResultCache.sort(this.jeirewired$filterId, this.elementSearch, candidates, comparator, initial);
    }

    /**
     * On unless the system property jeirewired.disableNativeRankOrder is set to true.
     */
    @Unique
    private static final boolean NATIVE_RANK_ORDER = !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    @Unique
    private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();

    @Unique
    private long jeirewired$filterId;

    @Unique
    private SortedResultCache.Snapshot jeirewired$initialOrder;

    @Unique
    private List<IListElement<?>> jeirewired$initialNativeOrder;

    @Unique
    private long jeirewired$recentIngredientGeneration;

    @Unique
    private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();

    @Unique
    private int jeirewired$initialElementCount;

    /**
     * Whether construction checked as many elements as the search holds; gates both initial-list
     * fast paths.
     */
    @Unique
    private boolean jeirewired$initialUidDomainComplete;

    @Unique
    private boolean jeirewired$initialized;

    @Unique
    private boolean jeirewired$captureVisibility;

    @Unique
    private boolean jeirewired$visibilityCaptureChecked;

    @Unique
    private int jeirewired$initialVisibilityCapacity;

    @Unique
    private ArrayList<IListElement<?>> jeirewired$initiallyVisible;

    @Unique
    private long jeirewired$filterInitStarted;

    @Unique
    private long jeirewired$hiddenStateNanos;
}
