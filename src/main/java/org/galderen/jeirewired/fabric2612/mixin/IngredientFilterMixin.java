/*
 * Speeds up JEI's ingredient filter by capturing which elements are visible while it is being
 * constructed. For the first empty-text query, it hands back that capture either as an already
 * rank-ordered copy or as a SortedResultCache snapshot. After that, empty queries can use an
 * EmptySearchOrder built from the search domain, and per-type filtered lists are cached under a
 * generation counter. Ingredient, visibility and sort-order events drop the one-shot snapshots,
 * invalidate the empty order, or bump the generation, so later queries rebuild. Inside the
 * filter's own search, the result-set intersection, deduplication and sorting calls are routed to
 * shared helpers.
 */
package org.galderen.jeirewired.fabric2612.mixin;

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

import org.galderen.jeirewired.fabric2612.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.TypedIngredientFilter;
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
    private IElementSearch elementSearch;

    @Shadow
    @Final
    private IFilterTextSource filterTextSource;

    @Shadow
    private Comparator<IListElement<?>> ingredientComparator;

    /**
     * Read once when the class loads; starting the JVM with
     * -Djeirewired.disableNativeRankOrder=true turns off every native-rank shortcut in this class.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER = !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    /**
     * Holds the empty-search order used under the sort-index comparator. It is invalidated on
     * ingredient add or remove and whenever sort indexes are marked dirty.
     */
    @Unique
    private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();

    /**
     * Identity handed to SortedResultCache. Zero means not yet assigned; a fresh id is taken when
     * the constructor ends and again on each sort-index change.
     */
    @Unique
    private long jeirewired$filterId;

    /**
     * One-shot snapshot of the initially visible elements, sorted with the comparator in use at
     * construction; the first uncached list build consumes or clears it.
     */
    @Unique
    private SortedResultCache.Snapshot jeirewired$initialOrder;

    /**
     * One-shot immutable copy of the initially visible elements, kept only when they were already
     * in native rank order and the capture covered the whole search.
     */
    @Unique
    private List<IListElement<?>> jeirewired$initialNativeOrder;

    /**
     * Each lookup and store in the recent-list cache passes this value, so raising it separates
     * later entries from earlier ones.
     */
    @Unique
    private long jeirewired$recentIngredientGeneration;

    @Unique
    private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();

    @Shadow
    private boolean updateHiddenState(IListElement<?> element) {
        throw new AssertionError();
    }

    @Shadow
    public abstract java.util.List<IElement<?>> getElements();

    @Shadow
    private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) {
        throw new AssertionError();
    }

    @Inject(method = "getIngredientListUncached",
            at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(String filterText,
            CallbackInfoReturnable<Stream<ITypedIngredient<?>>> callback) {
        SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        if (filterText.isEmpty() && jeirewired$initialNativeOrder != null
                && jeirewired$initialUidDomainComplete) {
            java.util.List<IListElement<?>> ordered = jeirewired$initialNativeOrder;
            // Cleared before returning, so the copy answers only one query; later empty queries
            // fall to the other paths.
            jeirewired$initialNativeOrder = null;
            callback.setReturnValue(ordered.stream()
                    .map(IListElement::getTypedIngredient));
            return;
        }
        // Identity checks make sure the search index and comparator are the same objects the
        // snapshot was built from, not replacements set since construction.
        if (filterText.isEmpty()
                && initial != null
                && jeirewired$initialUidDomainComplete
                && initial.search() == elementSearch
                && initial.comparator() == ingredientComparator) {
            jeirewired$initialOrder = null;
            callback.setReturnValue(initial.sorted().stream()
                    .map(IListElement::getTypedIngredient));
            return;
        }
        if (filterText.isEmpty()
                && JEIREWIRED_NATIVE_RANK_ORDER
                && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                && elementSearch instanceof SearchDomainOwner owner) {
            var order = jeirewired$emptyOrder.get(owner.jeirewired$searchDomain(),
                    elementSearch.getAllIngredients());
            // A null order leaves the return value unset, so JEI computes the list itself.
            if (order != null) {
                // The order is built from every ingredient in the search, so elements that are not
                // visible are dropped here.
                callback.setReturnValue(order.stream()
                        .filter(IListElement::isVisible)
                        .map(IListElement::getTypedIngredient));
            }
        }
    }

    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo callback) {
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
    }

    @Inject(method = { "onIngredientsAdded", "onIngredientsRemoved" }, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(CallbackInfo callback) {
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$filterIngredientType(IIngredientType<T> type,
            CallbackInfoReturnable<java.util.List<T>> callback) {
        var elements = getElements();
        if (!SearchDiagnostics.cacheEnabled()) {
            callback.setReturnValue(TypedIngredientFilter.select(elements, type));
            return;
        }

        String filterText = filterTextSource.getFilterText();
        var cached = jeirewired$recentIngredientLists.get(
                jeirewired$recentIngredientGeneration,
                type,
                elements,
                filterText);
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            callback.setReturnValue((List<T>) cached);
            return;
        }

        SearchDiagnostics.finalListCacheMiss();
        var results = TypedIngredientFilter.select(elements, type);
        jeirewired$recentIngredientLists.put(
                jeirewired$recentIngredientGeneration,
                type,
                elements,
                filterText,
                results);
        SearchDiagnostics.finalListCacheStore();
        callback.setReturnValue(results);
    }

    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        jeirewired$recentIngredientGeneration++;
        jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * require = 0 keeps the mixin applying when some of these method names do not exist in the
     * loaded JEI; each one that does exist bumps the generation at its start.
     */
    @Inject(method = { "onIngredientsUpdated", "onEditModeChanged", "updateHidden",
            "onIngredientVisibilityChanged", "onIngredientsVisibilityChanged",
            "markSearchIndexDirty", "refreshSearch", "rebuildItemFilter",
            "onIngredientSortOrderConfigChanged",
            "onIngredientTypeSortOrderConfigChanged" },
            at = @At("HEAD"), require = 0)
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo callback) {
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * True when constructor capture is active, meaning SortedResultCache accepted the capacity and
     * the comparator is JEI's sort-index comparator.
     */
    @Unique
    private boolean jeirewired$captureVisibility;

    /**
     * Makes the capture decision happen once, on the first element the constructor visits.
     */
    @Unique
    private boolean jeirewired$visibilityCaptureChecked;

    /**
     * Size of the search's full ingredient list, read at the first element; it sets the list
     * capacity and is the reference count for completeness.
     */
    @Unique
    private int jeirewired$initialVisibilityCapacity;

    /**
     * True when the constructor visited exactly as many elements as the search held; for example,
     * 12000 visited of 12000 means complete. Both one-shot fast paths require it.
     */
    @Unique
    private boolean jeirewired$initialUidDomainComplete;

    /**
     * Visible elements in the constructor's visit order; set to null once the end-of-constructor
     * hook has used them.
     */
    @Unique
    private ArrayList<IListElement<?>> jeirewired$initiallyVisible;

    @Unique
    private int jeirewired$initialElementCount;

    /**
     * Stays zero until profiling sees the first element; used as the start time for total init
     * timing.
     */
    @Unique
    private long jeirewired$filterInitStarted;

    /**
     * Time spent inside JEI's updateHiddenState during construction, summed only while profiling.
     */
    @Unique
    private long jeirewired$hiddenStateNanos;

    /**
     * Set at the end of the constructor, so markSortIndexesDirty calls made during construction do
     * not reset state.
     */
    @Unique
    private boolean jeirewired$initialized;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(IngredientFilter instance, IListElement<?> element) {
        jeirewired$initialElementCount++;
        boolean profile = SearchDiagnostics.enabled();
        if (profile && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }
        long started = profile ? System.nanoTime() : 0L;
        boolean changed = updateHiddenState(element);
        if (started != 0L) {
            jeirewired$hiddenStateNanos += System.nanoTime() - started;
        }
        if (!jeirewired$visibilityCaptureChecked) {
            jeirewired$visibilityCaptureChecked = true;
            jeirewired$initialVisibilityCapacity = elementSearch.getAllIngredients().size();
            // Capture needs both a capacity SortedResultCache accepts and the sort-index
            // comparator, compared by identity.
            jeirewired$captureVisibility =
                    SortedResultCache.canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
                    && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (jeirewired$captureVisibility) {
                jeirewired$initiallyVisible = new ArrayList<>(jeirewired$initialVisibilityCapacity);
            }
        }
        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo callback) {
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialized = true;
        jeirewired$initialUidDomainComplete =
                jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
        boolean profile = SearchDiagnostics.enabled();
        // The warm-up runs a throwaway search for "stone ingot"; forEach drains the stream so the
        // search actually executes. When it runs is up to SearchWarmup.
        SearchWarmup.filterCreated(() -> {
            long warmStarted = profile ? System.nanoTime() : 0L;
            getIngredientListUncached("stone ingot").forEach(ingredient -> {
            });
            if (warmStarted != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - warmStarted);
            }
        });
        var initiallyVisible = jeirewired$initiallyVisible;
        long prewarmNanos = 0L;
        if (initiallyVisible != null) {
            long prewarmStarted = profile ? System.nanoTime() : 0L;
            // Already-ranked captures are copied only when complete; any capture not in native
            // order, or any capture when the native flag is off, becomes a SortedResultCache
            // snapshot instead.
            if (JEIREWIRED_NATIVE_RANK_ORDER
                    && NativeRankOrder.initiallyOrdered(initiallyVisible)) {
                if (jeirewired$initialUidDomainComplete) {
                    jeirewired$initialNativeOrder = java.util.List.copyOf(initiallyVisible);
                }
            } else {
                jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                        jeirewired$filterId,
                        elementSearch,
                        initiallyVisible,
                        ingredientComparator,
                        IngredientSorterAccessor.jeirewired$getSortIndexComparator());
            }
            if (profile) {
                prewarmNanos = System.nanoTime() - prewarmStarted;
            }
            // Released here, so the captured list is not held after construction.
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
    private static <T> Set<T> intersection(java.util.List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(
            java.util.List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(
            Stream<IListElement<?>> candidates) {
        return SearchDistinct.sequential(candidates,
                elementSearch instanceof SearchDomainOwner owner
                        ? owner.jeirewired$searchDomain()
                        : null);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator) {
        if (jeirewired$filterId == 0L) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
        if (JEIREWIRED_NATIVE_RANK_ORDER
                && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            var current = candidates.sequential().toList();
            var ordered = NativeRankOrder.order(current);
            if (ordered != null) {
                return ordered.stream();
            }
            // toList consumed the original stream, so a new one is made from the materialized
            // list.
            candidates = current.stream();
        }
        return SortedResultCache.sort(jeirewired$filterId, elementSearch, candidates, comparator,
                initial);
    }
}
