/*
 * Adds caching and reordering around JEI's IngredientFilter. While the constructor runs, the
 * wrapper around updateHiddenState counts elements and may collect the initially visible ones. The
 * RETURN hook then turns that list into a stored native-rank list or a SortedResultCache snapshot.
 * The first empty-filter query uses that stored order once. Later empty queries may use
 * EmptySearchOrder, and filtered queries send distinct, sort and intersection through helper
 * classes. getFilteredIngredients results are memoised under a generation counter that the
 * state-change hooks bump, and a sort-index change also renews the filter id and drops every order
 * cache.
 */
package org.galderen.jeirewired.fabric12111.mixin;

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

import org.galderen.jeirewired.fabric12111.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.TypedIngredientFilter;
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
     * Read once when the class initialises, so setting the system property later has no effect; it
     * is true unless jeirewired.disableNativeRankOrder is "true".
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER =
        !Boolean.getBoolean("jeirewired.disableNativeRankOrder");
    /**
     * Per-filter empty-search ordering over the whole search domain; it is reset when ingredients
     * are added or removed and when sort indexes change.
     */
    @Unique
    private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();
    @Shadow
    private IElementSearch elementSearch;

    @Shadow
    @Final
    private IFilterTextSource filterTextSource;

    @Shadow
    private Comparator<IListElement<?>> ingredientComparator;

    @Shadow
    private boolean updateHiddenState(IListElement<?> element) {
        throw new AssertionError();
    }

    @Shadow
    public abstract List<IElement<?>> getElements();

    @Shadow
    private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) {
        throw new AssertionError();
    }

    /**
     * Three shortcuts, tried in order, each only for empty filter text; when none sets a return
     * value, JEI's own body runs.
     */
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(
        String filterText,
        CallbackInfoReturnable<Stream<ITypedIngredient<?>>> callback
    ) {
        SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        // The domain-complete flag requires that every ingredient in the search had its hidden
        // state updated during construction, so the stored list cannot leave any out.
        if (filterText.isEmpty()
            && jeirewired$initialNativeOrder != null
            && jeirewired$initialUidDomainComplete) {
            List<IListElement<?>> ordered = jeirewired$initialNativeOrder;
            // Cleared before returning so this list is served at most once; later empty queries
            // fall through to the other branches.
            jeirewired$initialNativeOrder = null;
            callback.setReturnValue(ordered.stream()
                .map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is reused only if the search backend and the comparator are still the
        // identical objects it was built with; if either was replaced, this branch is skipped.
        if (filterText.isEmpty()
            && initial != null
            && jeirewired$initialUidDomainComplete
            && initial.search() == elementSearch
            && initial.comparator() == ingredientComparator) {
            // The first empty-search query after construction reuses the
            // constructor's already-sorted list once.
            jeirewired$initialOrder = null;
            callback.setReturnValue(initial.sorted().stream()
                .map(IListElement::getTypedIngredient));
            return;
        }
        // Fallback for later empty queries, taken only when sorting uses the sort-index comparator
        // and the search exposes a domain through SearchDomainOwner.
        if (filterText.isEmpty()
            && JEIREWIRED_NATIVE_RANK_ORDER
            && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
            && elementSearch instanceof SearchDomainOwner owner) {
            List<IListElement<?>> order = jeirewired$emptyOrder.get(
                owner.jeirewired$searchDomain(), elementSearch.getAllIngredients());
            // A null order means none is available, and JEI computes the list itself.
            if (order != null) {
                // The order is built from getAllIngredients, so hidden elements are dropped here
                // at query time.
                callback.setReturnValue(order.stream()
                    .filter(IListElement::isVisible)
                    .map(IListElement::getTypedIngredient));
            }
        }
    }

    /**
     * Only the two one-shot constructor orders are dropped here; the empty-order and recent-list
     * caches are left as they are.
     */
    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo callback) {
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
    }

    /**
     * Adding or removing ingredients changes the domain the empty order was built from, so both
     * that order and the memoised filtered lists are reset.
     */
    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(CallbackInfo callback) {
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Always sets a return value, so JEI's own getFilteredIngredients body never runs. The cache
     * key is the generation, the ingredient type, the element list and the current filter text.
     */
    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$filterIngredientType(
        IIngredientType<T> type,
        CallbackInfoReturnable<List<T>> callback
    ) {
        List<IElement<?>> elements = getElements();
        // With caching off, the list is recomputed on every call and nothing is stored.
        if (!SearchDiagnostics.cacheEnabled()) {
            callback.setReturnValue(TypedIngredientFilter.select(elements, type));
            return;
        }
        String filterText = filterTextSource.getFilterText();
        List<?> cached = jeirewired$recentIngredientLists.get(
            jeirewired$recentIngredientGeneration, type, elements, filterText);
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            // The cached list was stored under this same type key, which is what the unchecked
            // cast depends on.
            callback.setReturnValue((List<T>) cached);
            return;
        }

        SearchDiagnostics.finalListCacheMiss();
        List<T> results = TypedIngredientFilter.select(elements, type);
        jeirewired$recentIngredientLists.put(
            jeirewired$recentIngredientGeneration, type, elements, filterText, results);
        SearchDiagnostics.finalListCacheStore();
        callback.setReturnValue(results);
    }

    /**
     * The generation is incremented before the cache is told about it, so later get and put calls
     * use the new value and results stored under an earlier generation are not served for it.
     */
    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        jeirewired$recentIngredientGeneration++;
        jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * require = 0 lets the mixin apply even when some of these methods do not exist in the target;
     * each one that does exist discards memoised filtered lists on entry.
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
     * Zero means no id has been assigned yet. An id is set at the end of construction, renewed on
     * sort-index changes, and assigned lazily in the sort redirect.
     */
    @Unique private long jeirewired$filterId;
    @Unique private SortedResultCache.Snapshot jeirewired$initialOrder;
    @Unique private List<IListElement<?>> jeirewired$initialNativeOrder;
    /**
     * Bumped by every state-change hook; it is part of the cache key for filtered lists.
     */
    @Unique private long jeirewired$recentIngredientGeneration;
    @Unique private final RecentIngredientListCache jeirewired$recentIngredientLists =
        new RecentIngredientListCache();
    /**
     * Counts updateHiddenState calls made by the constructor; it is compared with the ingredient
     * count to decide domain completeness.
     */
    @Unique private int jeirewired$initialElementCount;
    @Unique private boolean jeirewired$initialUidDomainComplete;
    /**
     * Set only at the end of construction, so sort-index changes reported before then are ignored.
     */
    @Unique private boolean jeirewired$initialized;
    @Unique private boolean jeirewired$captureVisibility;
    /**
     * Capture is decided once, on the first element, and that decision holds for the rest of
     * construction.
     */
    @Unique private boolean jeirewired$visibilityCaptureChecked;
    @Unique private int jeirewired$initialVisibilityCapacity;
    /**
     * Buffer of initially visible elements; it exists only during construction and is nulled once
     * processed.
     */
    @Unique private ArrayList<IListElement<?>> jeirewired$initiallyVisible;
    @Unique private long jeirewired$filterInitStarted;
    @Unique private long jeirewired$hiddenStateNanos;

    /**
     * Wraps every updateHiddenState call in the constructor; it always calls the original and
     * returns its result, so JEI's hidden-state behaviour is kept.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(
        IngredientFilter instance,
        IListElement<?> element
    ) {
        jeirewired$initialElementCount++;
        boolean profile = SearchDiagnostics.enabled();
        // Init timing starts at the first element, and only when diagnostics are enabled.
        if (profile && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }
        long started = profile ? System.nanoTime() : 0L;
        boolean changed = updateHiddenState(element);
        // A zero start time marks profiling as off, so nothing is added.
        if (started != 0L) jeirewired$hiddenStateNanos += System.nanoTime() - started;
        if (!jeirewired$visibilityCaptureChecked) {
            jeirewired$visibilityCaptureChecked = true;
            jeirewired$initialVisibilityCapacity = elementSearch.getAllIngredients().size();
            // Capture needs SortedResultCache to accept this ingredient count and needs the
            // comparator to be the very sort-index comparator instance.
            jeirewired$captureVisibility =
                SortedResultCache.canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
                    && ingredientComparator == IngredientSorterAccessor
                        .jeirewired$getSortIndexComparator();
            if (jeirewired$captureVisibility) {
                jeirewired$initiallyVisible =
                    new ArrayList<>(jeirewired$initialVisibilityCapacity);
            }
        }
        // isVisible is read after updateHiddenState, so it reflects the state just computed.
        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    /**
     * Runs after construction and turns the captured data into a stored order.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo callback) {
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialized = true;
        // For example, 500 wrapped calls against 500 ingredients gives true. With no elements at
        // all, both values stay 0, which also gives true.
        jeirewired$initialUidDomainComplete =
            jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
        boolean profile = SearchDiagnostics.enabled();
        // Registers a warm-up query with fixed text; forEach drains the lazy stream so the search
        // work actually runs whenever SearchWarmup invokes it.
        SearchWarmup.filterCreated(() -> {
            long warmStarted = profile ? System.nanoTime() : 0L;
            getIngredientListUncached("stone ingot").forEach(ingredient -> { });
            if (warmStarted != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - warmStarted);
            }
        });
        ArrayList<IListElement<?>> initiallyVisible = jeirewired$initiallyVisible;
        long prewarmNanos = 0L;
        // Non-null only when capture was enabled on the first element.
        if (initiallyVisible != null) {
            long prewarmStarted = profile ? System.nanoTime() : 0L;
            // If the captured list is already in native rank order, it is kept only when the
            // domain is complete. Otherwise a snapshot is prepared, which the first empty query
            // reuses if its search and comparator still match.
            if (JEIREWIRED_NATIVE_RANK_ORDER
                && NativeRankOrder.initiallyOrdered(initiallyVisible)) {
                if (jeirewired$initialUidDomainComplete) {
                    jeirewired$initialNativeOrder = List.copyOf(initiallyVisible);
                }
            } else {
                jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                    jeirewired$filterId, elementSearch, initiallyVisible,
                    ingredientComparator,
                    IngredientSorterAccessor.jeirewired$getSortIndexComparator());
            }
            if (profile) prewarmNanos = System.nanoTime() - prewarmStarted;
            // Releases the buffer; only the stored copy or the snapshot remains.
            jeirewired$initiallyVisible = null;
        }
        if (profile) {
            SearchDiagnostics.ingredientFilterInit(
                System.nanoTime() - jeirewired$filterInitStarted,
                jeirewired$hiddenStateNanos,
                initiallyVisible == null ? 0 : initiallyVisible.size(),
                prewarmNanos);
        }
    }

    /**
     * Renews the id used for later SortedResultCache.sort calls and drops every stored order and
     * memoised list. This happens only once construction has finished.
     */
    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo callback) {
        if (jeirewired$initialized) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
            jeirewired$initialOrder = null;
            jeirewired$initialNativeOrder = null;
            jeirewired$emptyOrder.invalidate();
            jeirewired$invalidateRecentIngredientLists();
        }
    }

    @Shadow
    private static <T> Set<T> intersection(List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    /**
     * Replaces JEI's intersection of the per-term result sets with SearchIntersection.intersect.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    /**
     * Replaces Stream.distinct; the domain is passed when the search is a SearchDomainOwner, and
     * null otherwise.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(Stream<IListElement<?>> candidates) {
        return SearchDistinct.sequential(
            candidates,
            elementSearch instanceof SearchDomainOwner owner ? owner.jeirewired$searchDomain() : null);
    }

    /**
     * Replaces the sort step of uncached list building.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
        Stream<IListElement<?>> candidates,
        Comparator<? super IListElement<?>> comparator
    ) {
        if (jeirewired$filterId == 0L) {
            // Assign an ID lazily when construction did not provide one.
            jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        // Any sort consumes both one-shot orders; the snapshot is handed to
        // SortedResultCache.sort, and the native list is discarded.
        SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
        if (JEIREWIRED_NATIVE_RANK_ORDER
            && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            // The candidates are materialised so that they can be streamed again if
            // NativeRankOrder.order returns null.
            List<IListElement<?>> current = candidates.sequential().toList();
            List<IListElement<?>> ordered = NativeRankOrder.order(current);
            if (ordered != null) {
                return ordered.stream();
            }
            // The original stream was consumed by toList, so a new one is built from the saved
            // list.
            candidates = current.stream();
        }
        return SortedResultCache.sort(jeirewired$filterId, elementSearch, candidates,
            comparator, initial);
    }
}
