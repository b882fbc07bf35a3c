/*
 * Speeds up JEI's IngredientFilter by reusing orderings and filtered lists. While the constructor
 * runs, each updateHiddenState call is redirected to count elements and, when allowed, to collect
 * the visible ones. On return these become either an already ranked list or a SortedResultCache
 * snapshot, which the first empty-filter getIngredientListUncached call consumes once. Later
 * empty-filter calls may use EmptySearchOrder over the search domain. getFilteredIngredients is
 * served from RecentIngredientListCache, keyed by a generation that ingredient, visibility and
 * sort changes bump. Deduplication, intersection and sorting in the search path go to shared
 * helpers.
 */
package org.galderen.jeirewired.neo2612.mixin;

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

import org.galderen.jeirewired.neo2612.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.neo2612.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.neo2612.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.neo2612.shared.jeirewired.TypedIngredientFilter;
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
     * On unless the system property jeirewired.disableNativeRankOrder is true, and read once at
     * class load.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER =
            !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    @Shadow private IElementSearch elementSearch;
    @Shadow @Final private IFilterTextSource filterTextSource;
    @Shadow private Comparator<IListElement<?>> ingredientComparator;

    @Shadow
    private boolean updateHiddenState(final IListElement<?> element) {
        throw new AssertionError();
    }

    /**
     * Invalidated when ingredients are added or removed and when sort indexes go dirty.
     */
    @Unique private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();
    /**
     * Zero means unassigned. A fresh id is taken on construction and on each markSortIndexesDirty,
     * and it keys SortedResultCache work, so sorts done under an older order use a different key.
     */
    @Unique private long jeirewired$filterId;
    /**
     * One-shot results of construction. The first empty-filter list call that can use one clears
     * it, and invalidateCache, markSortIndexesDirty and every redirected sort clear both.
     */
    @Unique private SortedResultCache.Snapshot jeirewired$initialOrder;
    @Unique private java.util.List<IListElement<?>> jeirewired$initialNativeOrder;
    /**
     * Bumped before each RecentIngredientListCache invalidation and passed with every get and put,
     * so stored lists match only the generation they were made under.
     */
    @Unique private long jeirewired$recentIngredientGeneration;
    @Unique private final RecentIngredientListCache jeirewired$recentIngredientLists =
            new RecentIngredientListCache();
    /**
     * Counts redirected updateHiddenState calls. The domain counts as complete only if this equals
     * the ingredient count read on the first call: 5,000 calls for 5,000 ingredients is complete,
     * while 4,990 leaves both prepared lists unserved.
     */
    @Unique private int jeirewired$initialElementCount;
    @Unique private boolean jeirewired$initialUidDomainComplete;

    /**
     * Set on constructor return, so markSortIndexesDirty does nothing before then.
     */
    @Unique private boolean jeirewired$initialized;
    /**
     * Decided on the first redirected call and kept for the rest of construction.
     */
    @Unique private boolean jeirewired$captureVisibility;
    @Unique private boolean jeirewired$visibilityCaptureChecked;
    @Unique private int jeirewired$initialVisibilityCapacity;
    /**
     * Holds the visible elements in the order the constructor visits them, and is set to null once
     * the constructor returns.
     */
    @Unique private java.util.ArrayList<IListElement<?>> jeirewired$initiallyVisible;
    /**
     * Diagnostics only: the start of the first redirected call and the total time spent in
     * updateHiddenState.
     */
    @Unique private long jeirewired$filterInitStarted;
    @Unique private long jeirewired$hiddenStateNanos;

    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(final String filterText,
                                                    final CallbackInfoReturnable<Stream<ITypedIngredient<?>>> cir) {
        final var initial = jeirewired$initialOrder;
        // An already ranked list is returned only for an empty filter with a complete domain. It
        // is cleared before returning, so only the first such call gets it.
        if (filterText.isEmpty()
                && jeirewired$initialNativeOrder != null
                && jeirewired$initialUidDomainComplete) {
            final var ordered = jeirewired$initialNativeOrder;
            jeirewired$initialNativeOrder = null;
            cir.setReturnValue(ordered.stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is used only when the element search and comparator are still the very
        // instances it was made with; otherwise the next paths are tried.
        if (filterText.isEmpty()
                && initial != null
                && jeirewired$initialUidDomainComplete
                && initial.search() == elementSearch
                && initial.comparator() == ingredientComparator) {
            jeirewired$initialOrder = null;
            cir.setReturnValue(initial.sorted().stream().map(IListElement::getTypedIngredient));
            return;
        }
        // Past the one-shot lists, the EmptySearchOrder path needs all of these: an empty filter,
        // native ranking on, the sort-index comparator by identity, and a search that exposes its
        // domain. Anything else runs the original.
        if (!filterText.isEmpty()
                || !JEIREWIRED_NATIVE_RANK_ORDER
                || ingredientComparator != IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                || !(elementSearch instanceof SearchDomainOwner owner)) {
            return;
        }
        final var ordered = jeirewired$emptyOrder.get(
                owner.jeirewired$searchDomain(),
                elementSearch.getAllIngredients()
        );
        // A null order falls through to the original. Otherwise visibility is filtered element by
        // element as the stream is consumed.
        if (ordered != null) {
            cir.setReturnValue(ordered.stream()
                    .filter(IListElement::isVisible)
                    .map(IListElement::getTypedIngredient));
        }
    }

    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(final CallbackInfo ci) {
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
    }

    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(final CallbackInfo ci) {
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    @Shadow
    private java.util.stream.Stream<ITypedIngredient<?>> getIngredientListUncached(final String filterText) {
        throw new AssertionError();
    }

    @Shadow
    public abstract List<IElement<?>> getElements();

    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$filterIngredientType(IIngredientType<T> ingredientType,
                                                     CallbackInfoReturnable<List<T>> cir) {
        // The original getFilteredIngredients never runs, because both branches set the return
        // value; getElements is still called each time.
        final var elements = getElements();
        if (!SearchDiagnostics.cacheEnabled()) {
            cir.setReturnValue(TypedIngredientFilter.select(elements, ingredientType));
            return;
        }

        // The key is the generation, the ingredient type, the current elements list and the filter
        // text. A hit records two diagnostic counters and is cast unchecked to the requested type.
        final var filterText = filterTextSource.getFilterText();
        final var cached = jeirewired$recentIngredientLists.get(
                jeirewired$recentIngredientGeneration,
                ingredientType,
                elements,
                filterText
        );
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            cir.setReturnValue((List<T>) cached);
            return;
        }

        // A miss computes the selection, stores it under the same key and returns it.
        SearchDiagnostics.finalListCacheMiss();
        final var matching = TypedIngredientFilter.select(elements, ingredientType);
        jeirewired$recentIngredientLists.put(
                jeirewired$recentIngredientGeneration,
                ingredientType,
                elements,
                filterText,
                matching
        );
        SearchDiagnostics.finalListCacheStore();
        cir.setReturnValue(matching);
    }

    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        // Bump first, then invalidate with the new value: a counter of 7 becomes 8, and lists
        // stored under 7 can no longer match.
        jeirewired$recentIngredientGeneration++;
        jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * require = 0 lets the mixin apply even when some of these method names are absent. Each name
     * that is present bumps the generation at the start of its method.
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
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(final CallbackInfo ci) {
        jeirewired$invalidateRecentIngredientLists();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(final IngredientFilter instance,
                                                        final IListElement<?> element) {
        // Counted on every call before anything else, so the completeness check sees all of them.
        jeirewired$initialElementCount++;
        final var diagnostics = SearchDiagnostics.enabled();
        if (diagnostics && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }
        // A start of 0 marks an untimed call when diagnostics are off.
        final long started = diagnostics ? System.nanoTime() : 0L;
        // The original result is returned unchanged, so the constructor's own logic sees the same
        // value.
        final boolean changed = updateHiddenState(element);
        if (started != 0L) {
            jeirewired$hiddenStateNanos += System.nanoTime() - started;
        }
        // The first call reads the ingredient count once. Capture needs SortedResultCache to
        // accept that size and the comparator to be the sort-index comparator.
        if (!jeirewired$visibilityCaptureChecked) {
            jeirewired$visibilityCaptureChecked = true;
            jeirewired$initialVisibilityCapacity = elementSearch.getAllIngredients().size();
            jeirewired$captureVisibility = SortedResultCache.canCaptureInitialVisibility(
                    jeirewired$initialVisibilityCapacity
                ) && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (jeirewired$captureVisibility) {
                jeirewired$initiallyVisible = new java.util.ArrayList<>(
                    jeirewired$initialVisibilityCapacity
                );
            }
        }
        // Checked after updateHiddenState, so the hidden state just computed decides inclusion.
        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(final CallbackInfo ci) {
        // A fresh id per filter instance, which also replaces any id assigned lazily by an earlier
        // sort.
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialized = true;
        // Also true when no redirected calls happened, since both counts stay 0.
        jeirewired$initialUidDomainComplete =
                jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
        final boolean diagnostics = SearchDiagnostics.enabled();
        // The warm-up task runs one uncached query and drains its stream, because the stream is
        // lazy and would otherwise do no work. When the task runs is up to SearchWarmup.
        SearchWarmup.filterCreated(() -> {
            final long started = diagnostics ? System.nanoTime() : 0L;
            // Run one representative query to warm the search index.
            getIngredientListUncached("stone ingot").forEach(ingredient -> {});
            if (started != 0L) {
                SearchDiagnostics.initialWarmSearch(
                        "stone ingot",
                        System.nanoTime() - started
                );
            }
        });

        final var initiallyVisible = jeirewired$initiallyVisible;
        long prewarmNanos = 0L;
        if (initiallyVisible != null) {
            final long prewarmStarted = diagnostics ? System.nanoTime() : 0L;
            // If native ranking finds the captured list already in order, an immutable copy is
            // kept, but only with a complete domain. Otherwise SortedResultCache prepares a
            // snapshot against the current search and comparator.
            if (JEIREWIRED_NATIVE_RANK_ORDER
                    && org.galderen.jeirewired.neo2612.shared.jeirewired
                    .NativeRankOrder.initiallyOrdered(initiallyVisible)) {
                if (jeirewired$initialUidDomainComplete) {
                    jeirewired$initialNativeOrder = java.util.List.copyOf(initiallyVisible);
                }
            } else {
                jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                    jeirewired$filterId,
                    elementSearch,
                    initiallyVisible,
                    ingredientComparator,
                    IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                );
            }
            if (diagnostics) {
                prewarmNanos = System.nanoTime() - prewarmStarted;
            }
            // Frees the capture list; the local variable keeps its size for the report below.
            jeirewired$initiallyVisible = null;
        }

        // Reports the time since the first redirected call, the time spent in updateHiddenState,
        // the visible count (0 without capture) and the prewarm time.
        if (diagnostics) {
            SearchDiagnostics.ingredientFilterInit(
                    System.nanoTime() - jeirewired$filterInitStarted,
                    jeirewired$hiddenStateNanos,
                    initiallyVisible == null ? 0 : initiallyVisible.size(),
                    prewarmNanos
            );
        }
    }

    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(final CallbackInfo ci) {
        // After construction, a sort change renews the filter id and drops every cached order and
        // recent list.
        if (jeirewired$initialized) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
            jeirewired$initialOrder = null;
            jeirewired$initialNativeOrder = null;
            jeirewired$emptyOrder.invalidate();
            jeirewired$invalidateRecentIngredientLists();
        }
    }

    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(final List<Set<IListElement<?>>> searchResults) {
        // The intersection of the per-token result sets is delegated to SearchIntersection.
        return SearchIntersection.intersect(searchResults);
    }

    @Shadow
    private static <T> Set<T> intersection(final List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private java.util.stream.Stream<IListElement<?>> jeirewired$deduplicateSearchResults(
            final java.util.stream.Stream<IListElement<?>> candidates) {
        // Replaces Stream.distinct, passing the compact search domain when the element search
        // exposes one and null otherwise.
        return elementSearch instanceof SearchDomainOwner owner
                ? SearchDistinct.sequential(candidates, owner.jeirewired$searchDomain())
                : SearchDistinct.sequential(candidates, null);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private java.util.stream.Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            java.util.stream.Stream<IListElement<?>> candidates,
            final java.util.Comparator<? super IListElement<?>> comparator) {
        if (jeirewired$filterId == 0L) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        // Any sort consumes the snapshot, passing it to SortedResultCache.sort, and discards the
        // ranked list.
        final var initial = jeirewired$initialOrder;
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
        // Native ranking is tried only for the sort-index comparator by identity. The stream is
        // first collected into a list because a stream can be consumed only once; when
        // NativeRankOrder returns null, the list is streamed again for the general sort.
        if (JEIREWIRED_NATIVE_RANK_ORDER
                && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            final var current = candidates.sequential().toList();
            final var ordered = org.galderen.jeirewired.neo2612.shared.jeirewired
                    .NativeRankOrder.order(current);
            if (ordered != null) {
                return ordered.stream();
            }
            candidates = current.stream();
        }
        return SortedResultCache.sort(
                jeirewired$filterId,
                elementSearch,
                candidates,
                comparator,
                initial
        );
    }
}
