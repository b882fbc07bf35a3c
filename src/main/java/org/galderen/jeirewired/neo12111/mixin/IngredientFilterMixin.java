/*
 * Lets JEI's IngredientFilter reuse earlier orders and lists. During construction every
 * updateHiddenState call is counted. With the default sort-index comparator, the visible elements
 * are also collected. When construction ends, that list becomes either a native-rank order or a
 * SortedResultCache snapshot, and the first empty-filter listing uses it once. Later empty-filter
 * listings with the default sort read EmptySearchOrder over the search domain. The dedup and sort
 * steps inside the uncached listing are redirected to shared helpers. Lists from
 * getFilteredIngredients are cached per generation, and many state-change hooks raise that
 * generation. A sort-order change takes a new filter id and drops every cached order.
 */
package org.galderen.jeirewired.neo12111.mixin;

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

import org.galderen.jeirewired.neo12111.shared.jeirewired.EmptySearchOrder;
import org.galderen.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.neo12111.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.neo12111.shared.jeirewired.TypedIngredientFilter;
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
     * Read once at class load: Boolean.getBoolean is true only when the system property equals
     * "true", so native rank order is on unless the property is set that way.
     */
    @Unique private static final boolean JEIREWIRED_NATIVE_RANK_ORDER =
            !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    @Unique private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();

    @Shadow private boolean updateHiddenState(IListElement<?> element) { throw new AssertionError(); }

    @Shadow public abstract List<IElement<?>> getElements();

    @Shadow private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) { throw new AssertionError(); }

    @Shadow private IElementSearch elementSearch;
    @Shadow @Final private IFilterTextSource filterTextSource;
    @Shadow private Comparator<IListElement<?>> ingredientComparator;

    /**
     * Zero means no filter id yet; the sort redirect assigns one lazily when it runs first.
     */
    @Unique private long jeirewired$filterId;
    /**
     * Both initial orders are single-use: the first path that reads one nulls it, so later
     * listings recompute.
     */
    @Unique private SortedResultCache.Snapshot jeirewired$initialOrder;
    @Unique private List<IListElement<?>> jeirewired$initialNativeOrder;

    /**
     * Raised on each invalidation, so lists stored under an older generation are no longer
     * returned.
     */
    @Unique private long jeirewired$recentIngredientGeneration;

    @Unique private final RecentIngredientListCache jeirewired$recentIngredientLists =
            new RecentIngredientListCache();

    /**
     * Counts the elements passed through updateHiddenState in the constructor. It is compared with
     * the total ingredient count to tell whether the captured list covers the whole domain.
     */
    @Unique private int jeirewired$initialElementCount;
    @Unique private boolean jeirewired$initialUidDomainComplete;
    @Unique private boolean jeirewired$initialized;
    @Unique private boolean jeirewired$captureVisibility;
    @Unique private boolean jeirewired$visibilityCaptureChecked;
    /**
     * Ingredient count read on the first redirected call. It sizes the capture list and is the
     * total the element count must reach.
     */
    @Unique private int jeirewired$initialVisibilityCapacity;
    @Unique private ArrayList<IListElement<?>> jeirewired$initiallyVisible;
    @Unique private long jeirewired$filterInitStarted;
    @Unique private long jeirewired$hiddenStateNanos;

    /**
     * Tries three shortcuts in order for an empty filter and otherwise lets JEI's body run. The
     * native order and the snapshot need a complete domain. The snapshot is used only if the
     * search and comparator are the same instances it was built with.
     */
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(
            String filterText,
            CallbackInfoReturnable<Stream<ITypedIngredient<?>>> cir) {
        SortedResultCache.Snapshot initial = jeirewired$initialOrder;

        if (filterText.isEmpty()
                && jeirewired$initialNativeOrder != null
                && jeirewired$initialUidDomainComplete) {
            List<IListElement<?>> order = jeirewired$initialNativeOrder;
            jeirewired$initialNativeOrder = null;
            cir.setReturnValue(order.stream().map(IListElement::getTypedIngredient));
            return;
        }

        if (filterText.isEmpty()
                && initial != null
                && jeirewired$initialUidDomainComplete
                && initial.search() == elementSearch
                && initial.comparator() == ingredientComparator) {
            jeirewired$initialOrder = null;
            cir.setReturnValue(initial.sorted().stream().map(IListElement::getTypedIngredient));
            return;
        }

        // Empty filter with JEI's default sort: reuse the cached native order, skipping hidden entries.
        if (filterText.isEmpty()
                && JEIREWIRED_NATIVE_RANK_ORDER
                && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                && elementSearch instanceof SearchDomainOwner owner) {
            List<IListElement<?>> order = jeirewired$emptyOrder.get(
                    owner.jeirewired$searchDomain(),
                    elementSearch.getAllIngredients());

            if (order != null) {
                cir.setReturnValue(order.stream()
                        .filter(IListElement::isVisible)
                        .map(IListElement::getTypedIngredient));
            }
        }
    }

    /**
     * Drops the single-use initial orders whenever JEI invalidates its own cache, so neither is
     * served after that.
     */
    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo ci) {
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
    }

    /**
     * Adding or removing ingredients changes the domain, so the empty-filter order and the recent
     * typed lists are discarded.
     */
    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(CallbackInfo ci) {
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Returns the ingredients of the given type, reusing the cached list while the elements,
     * filter text and cache generation are unchanged.
     */
    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$filterIngredientType(
            IIngredientType<T> ingredientType,
            CallbackInfoReturnable<List<T>> cir) {
        List<IElement<?>> elements = getElements();
        // With caching off, the list is built fresh on every call and nothing is stored.
        if (!SearchDiagnostics.cacheEnabled()) {
            cir.setReturnValue(TypedIngredientFilter.select(elements, ingredientType));
            return;
        }

        String filterText = filterTextSource.getFilterText();
        // A hit needs the same generation, ingredient type, element list and filter text as a
        // stored entry.
        List<?> cached = jeirewired$recentIngredientLists.get(
                jeirewired$recentIngredientGeneration,
                ingredientType,
                elements,
                filterText);
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            @SuppressWarnings("unchecked")
            List<T> typed = (List<T>) cached;
            cir.setReturnValue(typed);
            return;
        }

        SearchDiagnostics.finalListCacheMiss();
        // On a miss the list is built and then stored under the current generation, so a repeat
        // call with unchanged inputs hits.
        List<T> selected = TypedIngredientFilter.select(elements, ingredientType);
        jeirewired$recentIngredientLists.put(
                jeirewired$recentIngredientGeneration,
                ingredientType,
                elements,
                filterText,
                selected);
        SearchDiagnostics.finalListCacheStore();
        cir.setReturnValue(selected);
    }

    /**
     * The generation is raised first, and the cache is invalidated against that new value.
     */
    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        jeirewired$recentIngredientGeneration++;
        jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * With require = 0, names missing from the target are skipped instead of failing the mixin.
     * Each hook that does apply raises the list generation.
     */
    @Inject(
            method = {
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
            },
            at = @At("HEAD"),
            require = 0)
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo ci) {
        jeirewired$invalidateRecentIngredientLists();
    }

    // Updates the hidden state of an element and records the initially visible elements.
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(
            IngredientFilter instance,
            IListElement<?> element) {
        // Counted before any other step, so every call adds to the completeness check.
        jeirewired$initialElementCount++;

        boolean profile = SearchDiagnostics.enabled();
        if (profile && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }

        // Timing runs only while profiling; a start of 0 skips the accumulation.
        long start = profile ? System.nanoTime() : 0L;
        boolean changed = updateHiddenState(element);
        if (start != 0L) {
            jeirewired$hiddenStateNanos += System.nanoTime() - start;
        }

        // Set up once, on the first call. Capture happens only when SortedResultCache allows the
        // domain size and the comparator is the default sort-index one, because the initial orders
        // assume that sort.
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

        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    /**
     * Runs once construction ends, after every updateHiddenState call has been counted and
     * captured.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo ci) {
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialized = true;
        // For example, 5000 counted calls against 5000 ingredients marks the domain complete,
        // while 4990 does not, and the single-use orders are then never served.
        jeirewired$initialUidDomainComplete =
                jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;

        boolean profile = SearchDiagnostics.enabled();
        // Registers a warm-up search for "stone ingot". The empty forEach drains the lazy stream
        // so the whole search runs, and the elapsed time is reported when profiling.
        SearchWarmup.filterCreated(() -> {
            long warmStart = profile ? System.nanoTime() : 0L;
            getIngredientListUncached("stone ingot").forEach(element -> {
            });
            if (warmStart != 0L) {
                SearchDiagnostics.initialWarmSearch(
                        "stone ingot",
                        System.nanoTime() - warmStart);
            }
        });

        ArrayList<IListElement<?>> initial = jeirewired$initiallyVisible;
        long prewarmStart = 0L;
        if (initial != null) {
            prewarmStart = profile ? System.nanoTime() : 0L;

            // A list already in native rank order is kept as an immutable copy, but only when the
            // domain is complete. Any other captured list is sorted into a SortedResultCache
            // snapshot.
            if (JEIREWIRED_NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(initial)) {
                if (jeirewired$initialUidDomainComplete) {
                    jeirewired$initialNativeOrder = List.copyOf(initial);
                }
            } else {
                jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                        jeirewired$filterId,
                        elementSearch,
                        initial,
                        ingredientComparator,
                        IngredientSorterAccessor.jeirewired$getSortIndexComparator());
            }

            // prewarmStart is reused to hold the elapsed preparation time that is reported below.
            if (profile) {
                prewarmStart = System.nanoTime() - prewarmStart;
            }
            // Releases the capture list once its contents have been turned into an order.
            jeirewired$initiallyVisible = null;
        }
        if (profile) {
            SearchDiagnostics.ingredientFilterInit(
                    System.nanoTime() - jeirewired$filterInitStarted,
                    jeirewired$hiddenStateNanos,
                    initial == null ? 0 : initial.size(),
                    prewarmStart);
        }
    }

    /**
     * The sort order changed: take a new filter ID and drop every cached order and list.
     */
    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo ci) {
        // Skipped until construction has finished. Afterwards a new filter id separates sorted
        // results cached under the old order.
        if (jeirewired$initialized) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
            jeirewired$initialOrder = null;
            jeirewired$initialNativeOrder = null;
            jeirewired$emptyOrder.invalidate();
            jeirewired$invalidateRecentIngredientLists();
        }
    }

    @Shadow private static <T> Set<T> intersection(List<Set<T>> searchResults) { throw new AssertionError(); }

    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> searchResults) {
        // Replaces JEI's static intersection of per-token results with SearchIntersection's.
        return SearchIntersection.intersect(searchResults);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(Stream<IListElement<?>> stream) {
        // Replaces distinct() with SearchDistinct, passing the search domain when the search
        // provides one and null otherwise.
        return SearchDistinct.sequential(stream, elementSearch instanceof SearchDomainOwner owner
                ? owner.jeirewired$searchDomain()
                : null);
    }

    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            Stream<IListElement<?>> stream,
            Comparator<? super IListElement<?>> comparator) {
        // Assigned here if construction never reached the point where the id is set.
        if (jeirewired$filterId == 0L) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
        }

        // The snapshot is taken, and both single-use orders are cleared, because a full sort is
        // about to run.
        SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;

        // With JEI's default sort, try the native rank order before the cached sort.
        if (JEIREWIRED_NATIVE_RANK_ORDER
                && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            // The stream is collected into a list so it can be streamed again if NativeRankOrder
            // returns null.
            List<IListElement<?>> input = stream.sequential().toList();
            List<IListElement<?>> ordered = NativeRankOrder.order(input);
            if (ordered != null) {
                return ordered.stream();
            }
            stream = input.stream();
        }

        // The captured snapshot, which may be null, goes to SortedResultCache together with the
        // filter id.
        return SortedResultCache.sort(jeirewired$filterId, elementSearch, stream, comparator, initial);
    }
}
