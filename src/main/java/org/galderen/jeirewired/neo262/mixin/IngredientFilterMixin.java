/*
 * Hooks JEI's ingredient filter so work is reused across searches. During construction every
 * hidden-state update is intercepted to count elements and, when sorting uses the sort-index
 * comparator and SortedResultCache allows the size, to record the visible ones. The constructor
 * hook turns that list into a one-shot initial order that the first empty-text search consumes,
 * and queues a warm-up search. Later searches send deduplication, sorting and intersection through
 * project helpers. getFilteredIngredients is served from a per-type cache keyed by a generation
 * that each filter-state change bumps.
 */
package org.galderen.jeirewired.neo262.mixin;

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

import org.galderen.jeirewired.neo262.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.neo262.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.neo262.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.neo262.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.neo262.shared.jeirewired.TypedIngredientFilter;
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
     * Read once at class load; setting the system property jeirewired.disableNativeRankOrder to
     * true turns off all three native-rank shortcuts in this class.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER =
            !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    /**
     * Caches the whole-domain order for empty searches under the sort-index comparator; cleared
     * when ingredients are added or removed and when sort indexes go dirty.
     */
    @Unique
    private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();

    @Shadow private IElementSearch elementSearch;
    @Shadow @Final private IFilterTextSource filterTextSource;
    @Shadow private Comparator<IListElement<?>> ingredientComparator;

    /**
     * Keys this filter's entries in SortedResultCache; a new id is taken at the end of
     * construction and again when sort indexes go dirty, so results sorted under the old order no
     * longer match.
     */
    @Unique private long jeirewired$filterId;
    /**
     * One-shot sorted snapshot of the initially visible elements; cleared on first use, by any
     * redirected sort, by invalidateCache and by a sort-order change.
     */
    @Unique private SortedResultCache.Snapshot jeirewired$initialOrder;
    /**
     * One-shot copy used when the visible list was already in native rank order; only set when the
     * initial domain count matched.
     */
    @Unique private List<IListElement<?>> jeirewired$initialNativeOrder;
    /**
     * Starts at 0 and grows by one on each invalidation of the recent-list cache; every get and
     * put passes the current value.
     */
    @Unique private long jeirewired$recentIngredientGeneration;

    @Unique
    private final RecentIngredientListCache jeirewired$recentIngredientLists =
            new RecentIngredientListCache();
    /**
     * Counts updateHiddenState calls made while the constructor runs.
     */
    @Unique private int jeirewired$initialElementCount;
    /**
     * True when the elements counted during construction equal the getAllIngredients size read at
     * the first call. Example: 10000 counted against 10000 gives true, 9999 gives false; either
     * one-shot order is used only when it is true.
     */
    @Unique private boolean jeirewired$initialUidDomainComplete;
    @Unique private boolean jeirewired$initialized;
    /**
     * Decided once at the first hidden-state call; visible elements are recorded only while it is
     * true.
     */
    @Unique private boolean jeirewired$captureVisibility;
    @Unique private boolean jeirewired$visibilityCaptureChecked;
    @Unique private int jeirewired$initialVisibilityCapacity;
    /**
     * Elements found visible after their hidden state was set during construction, in the order
     * JEI visited them; set to null once the constructor hook has used it.
     */
    @Unique private ArrayList<IListElement<?>> jeirewired$initiallyVisible;
    /**
     * System.nanoTime() of the first hidden-state update; stays 0 when diagnostics are off.
     */
    @Unique private long jeirewired$filterInitStarted;
    @Unique private long jeirewired$hiddenStateNanos;

    @Shadow
    private Stream<ITypedIngredient<?>> getIngredientListUncached(String searchText) { throw new AssertionError(); }

    @Shadow
    private boolean updateHiddenState(IListElement<?> element) { throw new AssertionError(); }

    @Shadow
    public abstract List<IElement<?>> getElements();

    @SuppressWarnings("unchecked")
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(String filterText,
            CallbackInfoReturnable<Stream<ITypedIngredient<?>>> callback) {
        // Read into a local because the checks below clear the field when they hand the snapshot
        // out.
        SortedResultCache.Snapshot initialOrder = jeirewired$initialOrder;
        // Empty text with a stored native-order copy: the copy is returned once and the field
        // cleared, so later empty searches fall through to the checks below.
        if (filterText.isEmpty() && jeirewired$initialNativeOrder != null && jeirewired$initialUidDomainComplete) {
            List<IListElement<?>> order = jeirewired$initialNativeOrder;
            jeirewired$initialNativeOrder = null;
            callback.setReturnValue(order.stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is used only if the filter still has, by identity, the same search and the
        // same comparator it was built with.
        if (filterText.isEmpty()
                && initialOrder != null
                && jeirewired$initialUidDomainComplete
                && initialOrder.search() == elementSearch
                && initialOrder.comparator() == ingredientComparator) {
            jeirewired$initialOrder = null;
            callback.setReturnValue(initialOrder.sorted().stream().map(IListElement::getTypedIngredient));
            return;
        }
        // Otherwise, for empty text under the sort-index comparator, the cached domain order is
        // narrowed to visible elements; when EmptySearchOrder returns null the original method
        // body runs.
        if (filterText.isEmpty()
                && JEIREWIRED_NATIVE_RANK_ORDER
                && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                && elementSearch instanceof SearchDomainOwner owner) {
            List<IListElement<?>> order =
                    jeirewired$emptyOrder.get(
                            owner.jeirewired$searchDomain(), elementSearch.getAllIngredients());
            if (order != null) {
                callback.setReturnValue(order.stream()
                    .filter(IListElement::isVisible)
                    .map(IListElement::getTypedIngredient));
            }
        }
    }

    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo ci) {
        // Only the one-shot orders are dropped here; the empty-search order and the recent lists
        // are left as they are.
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
    }

    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(CallbackInfo ci) {
        // Both caches depend on which ingredients exist, so adds and removes clear them before JEI
        // updates its lists.
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    @SuppressWarnings("unchecked")
    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$filterIngredientType(IIngredientType<T> ingredientType, CallbackInfoReturnable<List<T>> callback) {
        // The elements are read before the cache check because the lookup is given them together
        // with the type, the filter text and the generation.
        List<IElement<?>> elements = getElements();
        // With caching off, selection runs on every call and nothing is stored or counted.
        if (!SearchDiagnostics.cacheEnabled()) {
            callback.setReturnValue(TypedIngredientFilter.select(elements, ingredientType));
            return;
        }
        String filterText = filterTextSource.getFilterText();
        List<?> cached = jeirewired$recentIngredientLists.get(
                jeirewired$recentIngredientGeneration, ingredientType, elements, filterText);
        // A hit counts both as a final-list hit and as a general cache hit in diagnostics.
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            callback.setReturnValue((List<T>) cached);
            return;
        }

        // On a miss the selection result is stored under the same key parts the lookup used before
        // it is returned.
        SearchDiagnostics.finalListCacheMiss();
        List<T> result = TypedIngredientFilter.select(elements, ingredientType);
        jeirewired$recentIngredientLists.put(
                jeirewired$recentIngredientGeneration, ingredientType, elements, filterText, result);
        SearchDiagnostics.finalListCacheStore();
        callback.setReturnValue(result);
    }

    @SuppressWarnings("AddedMixinMembersNamePattern")
    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        // Incremented before invalidate so the cache receives the new generation, and later get
        // and put calls pass that same value.
        jeirewired$recentIngredientGeneration++;
        jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * require = 0 lets any listed method be missing from the target without failing the mixin;
     * each one that exists clears the recent lists at its head.
     */
    @Inject(
            method = {"onIngredientsUpdated", "onEditModeChanged", "updateHidden",
                    "onIngredientVisibilityChanged", "onIngredientsVisibilityChanged",
                    "markSearchIndexDirty", "refreshSearch", "rebuildItemFilter",
                    "onIngredientSortOrderConfigChanged",
                    "onIngredientTypeSortOrderConfigChanged"},
            at = @At("HEAD"),
            require = 0
    )
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo ci) {
        jeirewired$invalidateRecentIngredientLists();
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo ci) {
        // Taken after every hidden-state call has run, replacing any id taken lazily by a sort
        // during construction.
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialized = true;
        // Compared here because the count only becomes final when the constructor returns.
        jeirewired$initialUidDomainComplete =
                jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
        // Read once so the warm-up task and the timing below agree on whether diagnostics are on.
        boolean diagnostics = SearchDiagnostics.enabled();
        // The task runs one uncached search and drains the stream with an empty forEach, since the
        // stream would otherwise not be evaluated.
        SearchWarmup.filterCreated(() -> {
            long started = diagnostics ? System.nanoTime() : 0L;
            getIngredientListUncached("stone ingot").forEach(ignored -> {});
            // started stays 0 when diagnostics are off, which skips the report.
            if (started != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - started);
            }
        });
        ArrayList<IListElement<?>> visible = jeirewired$initiallyVisible;
        long prewarmNanos = 0L;
        if (visible != null) {
            long prewarmStarted = diagnostics ? System.nanoTime() : 0L;
            // A list already in native rank order is copied as is, and only when the domain was
            // complete; any other list goes to SortedResultCache to build a snapshot.
            if (JEIREWIRED_NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(visible)) {
                if (jeirewired$initialUidDomainComplete) {
                    jeirewired$initialNativeOrder = List.copyOf(visible);
                }
            } else {
                jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                        jeirewired$filterId,
                        elementSearch,
                        visible,
                        ingredientComparator,
                        IngredientSorterAccessor.jeirewired$getSortIndexComparator());
            }
            if (diagnostics) {
                prewarmNanos = System.nanoTime() - prewarmStarted;
            }
            // The captured list is released once it has been turned into an order.
            jeirewired$initiallyVisible = null;
        }
        if (diagnostics) {
            // Reports the time since the first hidden-state update, the time spent inside those
            // updates, the number of visible elements captured and the prewarm time.
            SearchDiagnostics.ingredientFilterInit(
                    System.nanoTime() - jeirewired$filterInitStarted,
                    jeirewired$hiddenStateNanos,
                    visible == null ? 0 : visible.size(),
                    prewarmNanos);
        }
    }

    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo ci) {
        // Skipped while the constructor is still running; after it, the id changes and all four
        // order and list caches are dropped.
        if (jeirewired$initialized) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
            jeirewired$initialOrder = null;
            jeirewired$initialNativeOrder = null;
            jeirewired$emptyOrder.invalidate();
            jeirewired$invalidateRecentIngredientLists();
        }
    }

    @Shadow
    private static <T> Set<T> intersection(List<Set<T>> searchResults) { throw new AssertionError(); }

    /**
     * Intersects the per-token search result sets.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(
            Stream<IListElement<?>> searchResults) {
        // Deduplication is given the search's compact domain when the search implements
        // SearchDomainOwner, which ElementSearchMixin adds, and null otherwise.
        return SearchDistinct.sequential(
                searchResults,
                elementSearch instanceof SearchDomainOwner owner
                        ? owner.jeirewired$searchDomain()
                        : null);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            Stream<IListElement<?>> searchResults,
            Comparator<? super IListElement<?>> comparator) {
        // Assigned lazily in case a sort runs before the constructor hook has taken an id.
        if (jeirewired$filterId == 0L) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        // Any redirected sort consumes both one-shot orders: the snapshot is passed to
        // SortedResultCache.sort and both fields are cleared.
        SortedResultCache.Snapshot initialOrder = jeirewired$initialOrder;
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
        Stream<IListElement<?>> current = searchResults;
        // Under the sort-index comparator the stream is collected once; if NativeRankOrder returns
        // an ordering it is used directly, otherwise the collected list is streamed again because
        // toList has consumed the original stream.
        if (JEIREWIRED_NATIVE_RANK_ORDER
                && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            List<IListElement<?>> elements = searchResults.sequential().toList();
            List<IListElement<?>> ordered = NativeRankOrder.order(elements);
            if (ordered != null) {
                return ordered.stream();
            }
            current = elements.stream();
        }
        return SortedResultCache.sort(
                jeirewired$filterId, elementSearch, current, comparator, initialOrder);
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(IngredientFilter filter, IListElement<?> element) {
        // Runs for each element JEI's constructor updates; the count feeds the completeness check
        // at construction end.
        jeirewired$initialElementCount++;
        boolean diagnostics = SearchDiagnostics.enabled();
        if (diagnostics && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }
        long started = diagnostics ? System.nanoTime() : 0L;
        // The original update still runs, and its result is returned unchanged to the constructor.
        boolean changed = updateHiddenState(element);
        if (started != 0L) {
            jeirewired$hiddenStateNanos += System.nanoTime() - started;
        }
        // Decided on the first element only: capacity is the getAllIngredients size, and capture
        // needs SortedResultCache's approval for that size as well as the sort-index comparator.
        if (!jeirewired$visibilityCaptureChecked) {
            jeirewired$visibilityCaptureChecked = true;
            jeirewired$initialVisibilityCapacity = elementSearch.getAllIngredients().size();
            jeirewired$captureVisibility =
                    SortedResultCache.canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
                    && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (jeirewired$captureVisibility) {
                jeirewired$initiallyVisible = new ArrayList<>(jeirewired$initialVisibilityCapacity);
            }
        }
        // Visibility is read after updateHiddenState, so the captured list reflects the state just
        // set.
        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }
}
