/*
 * Speeds up JEI's ingredient filter by recording which elements start visible while the
 * constructor computes hidden state. The first empty search is then answered from that list or
 * from a sorted snapshot of it. Later empty searches can come from a cached native rank order, and
 * per-type filtered lists are cached under a generation counter that rises on every filter state
 * change. Intersection, deduplication and sorting of search results are handed to helper classes.
 * The one-shot snapshots are cleared by their first use and by any cache, ingredient or sort-order
 * change; capture works because the constructor redirect runs for every element before the
 * constructor's return hook.
 */
package org.galderen.jeirewired.forge1211.mixin;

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

import org.galderen.jeirewired.forge1211.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.forge1211.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.forge1211.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.forge1211.shared.jeirewired.TypedIngredientFilter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reuses the initially visible ingredient order for the first empty search and
 * caches filtered ingredient lists until the filter state changes.
 */
@Mixin(value = IngredientFilter.class, remap = false)
public abstract class IngredientFilterMixin {

    /**
     * On unless the JVM system property jeirewired.disableNativeRankOrder is set to true; it is
     * read once, when the class loads.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER =
            !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    /**
     * Cached empty-search order for the sort index comparator; it is invalidated when ingredients
     * are added or removed and when sort indexes go dirty.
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

    /**
     * Id passed to SortedResultCache with every sort. 0 means none is assigned yet; a fresh id is
     * taken at the end of construction and whenever sort indexes go dirty.
     */
    @Unique
    private long jeirewired$filterId;

    /**
     * Sorted snapshot of the initially visible elements, built when they were not already in
     * native rank order; consumed by the first empty search or the first redirected sort.
     */
    @Unique
    private SortedResultCache.Snapshot jeirewired$initialOrder;

    /**
     * Immutable copy of the initially visible elements, kept when they were already in native rank
     * order and every ingredient was seen; also used only once.
     */
    @Unique
    private List<IListElement<?>> jeirewired$initialNativeOrder;

    /**
     * Generation handed to every get and put on the recent list cache; raised by each filter state
     * change.
     */
    @Unique
    private long jeirewired$recentIngredientGeneration;

    @Unique
    private final RecentIngredientListCache jeirewired$recentIngredientLists =
            new RecentIngredientListCache();

    /**
     * Counts the updateHiddenState calls made during construction.
     */
    @Unique
    private int jeirewired$initialElementCount;

    /**
     * True when that count equals the total ingredient count, e.g. 5000 calls for 5000
     * ingredients, meaning the captured visible list covers the whole domain.
     */
    @Unique
    private boolean jeirewired$initialUidDomainComplete;

    /**
     * Set at the end of construction; until then this mixin ignores markSortIndexesDirty calls.
     */
    @Unique
    private boolean jeirewired$initialized;

    /**
     * Decided once, on the first redirected call, together with the two fields below.
     */
    @Unique
    private boolean jeirewired$captureVisibility;

    @Unique
    private boolean jeirewired$visibilityCaptureChecked;

    /**
     * Total ingredient count read on that first call; it sizes the visible list and is the target
     * of the completeness check.
     */
    @Unique
    private int jeirewired$initialVisibilityCapacity;

    /**
     * Elements that were visible right after their hidden state was computed, in construction
     * order; dropped once the constructor's return hook has used it.
     */
    @Unique
    private ArrayList<IListElement<?>> jeirewired$initiallyVisible;

    /**
     * Profiling only: nanoTime of the first profiled call, 0 while unset; hiddenStateNanos sums
     * the time spent in updateHiddenState.
     */
    @Unique
    private long jeirewired$filterInitStarted;

    @Unique
    private long jeirewired$hiddenStateNanos;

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
     * Tries three empty-search shortcuts in order. When none applies, no return value is set and
     * JEI builds the list itself.
     */
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(
            String filterText,
            CallbackInfoReturnable<Stream<ITypedIngredient<?>>> cir
    ) {
        // Use the initial snapshot once. Later empty searches use native rank
        // order when the active comparator is the sort index comparator.
        SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        // First choice is the already-ordered native list, returned without a visibility filter
        // because it holds only elements that were visible when captured.
        if (filterText.isEmpty()
                && jeirewired$initialNativeOrder != null
                && jeirewired$initialUidDomainComplete) {
            List<IListElement<?>> ordered = jeirewired$initialNativeOrder;
            // Cleared before returning so that a second empty search falls through to the later
            // paths.
            jeirewired$initialNativeOrder = null;
            cir.setReturnValue(ordered.stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is valid only while the search and comparator are the very objects it was
        // built with; a replaced comparator skips it.
        if (filterText.isEmpty()
                && initial != null
                && jeirewired$initialUidDomainComplete
                && initial.search() == this.elementSearch
                && initial.comparator() == this.ingredientComparator) {
            jeirewired$initialOrder = null;
            cir.setReturnValue(initial.sorted().stream()
                    .map(IListElement::getTypedIngredient));
            return;
        }
        // Applies only to the sort index comparator and to a search that exposes its domain; a
        // null order from EmptySearchOrder lets JEI's own path run.
        if (filterText.isEmpty()
                && JEIREWIRED_NATIVE_RANK_ORDER
                && this.ingredientComparator
                == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                && this.elementSearch instanceof SearchDomainOwner owner) {
            var order = jeirewired$emptyOrder.get(
                    owner.jeirewired$searchDomain(), this.elementSearch.getAllIngredients());
            if (order != null) {
                // The order spans all ingredients, so hidden ones are filtered out here.
                cir.setReturnValue(order.stream()
                        .filter(IListElement::isVisible)
                        .map(IListElement::getTypedIngredient));
            }
        }
    }

    /**
     * Any JEI cache invalidation drops both one-shot lists, so a stale initial order is not served
     * afterwards.
     */
    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo ci) {
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
    }

    @Inject(
            method = {"onIngredientsAdded", "onIngredientsRemoved"},
            at = @At("HEAD")
    )
    private void jeirewired$invalidateIngredientOrder(CallbackInfo ci) {
        // A changed ingredient set makes both the empty-search order and the per-type lists
        // outdated.
        this.jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Always cancels JEI's method; the result comes either straight from
     * TypedIngredientFilter.select or from the recent list cache.
     */
    @Inject(
        method = "getFilteredIngredients",
        at = @At("HEAD"),
        cancellable = true
    )
    private <T> void jeirewired$filterIngredientType(
            IIngredientType<T> ingredientType,
            CallbackInfoReturnable<List<T>> cir
    ) {
            List<IElement<?>> elements = this.getElements();
            // With caching off, every call selects afresh.
            if (!SearchDiagnostics.cacheEnabled()) {
                cir.setReturnValue(TypedIngredientFilter.select(elements, ingredientType));
                return;
            }
            String filterText = this.filterTextSource.getFilterText();
            List<?> cached = jeirewired$recentIngredientLists.get(
                    jeirewired$recentIngredientGeneration, ingredientType, elements, filterText);
            if (cached != null) {
                SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
                // The unchecked cast relies on the put below storing each list under the
                // ingredient type it was selected for.
                cir.setReturnValue((List<T>) cached);
                return;
            }
                SearchDiagnostics.finalListCacheMiss();
            // A miss selects the list and stores it under the same generation, type, elements and
            // text for the next call.
            List<T> filtered = TypedIngredientFilter.select(elements, ingredientType);
                jeirewired$recentIngredientLists.put(
                        jeirewired$recentIngredientGeneration, ingredientType, elements, filterText, filtered);
                SearchDiagnostics.finalListCacheStore();
            cir.setReturnValue(filtered);
    }

    /**
     * Raises the generation first, so the cache is told the new value and later gets and puts use
     * it; e.g. 3 becomes 4, and lists stored under 3 are no longer asked for.
     */
    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        jeirewired$recentIngredientGeneration++;
            jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * require = 0 lets this load when some of these method names do not exist in the running JEI;
     * each method that does match raises the generation.
     */
    @Inject(
            method = {
                    "onIngredientsUpdated", "onEditModeChanged", "updateHidden",
                    "onIngredientVisibilityChanged", "onIngredientsVisibilityChanged",
                    "markSearchIndexDirty", "refreshSearch", "rebuildItemFilter",
                    "onIngredientSortOrderConfigChanged",
                    "onIngredientTypeSortOrderConfigChanged"
            },
            at = @At("HEAD"),
            require = 0
    )
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo ci) {
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Replaces each updateHiddenState call in the constructor with one that still performs it and
     * returns its result, while timing it and collecting the elements that end up visible.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(
            IngredientFilter filter, IListElement<?> element) {
        jeirewired$initialElementCount++;
        boolean profile = SearchDiagnostics.enabled();
        // The start time is taken on the first profiled call only.
        if (profile && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }
        // start stays 0 when profiling is off, which skips the timing below.
        long start = profile ? System.nanoTime() : 0L;
        boolean hiddenStateChanged = updateHiddenState(element);
        if (start != 0L) {
            jeirewired$hiddenStateNanos += System.nanoTime() - start;
        }
        // On the first call only, capture is enabled if SortedResultCache accepts the total
        // ingredient count and the comparator is the sort index one.
        if (!jeirewired$visibilityCaptureChecked) {
            jeirewired$visibilityCaptureChecked = true;
            jeirewired$initialVisibilityCapacity = elementSearch.getAllIngredients().size();
            jeirewired$captureVisibility =
                    SortedResultCache.canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
                            && ingredientComparator
                                    == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (jeirewired$captureVisibility) {
                jeirewired$initiallyVisible = new ArrayList<>(jeirewired$initialVisibilityCapacity);
            }
        }
        // isVisible is read after updateHiddenState, so it reflects the state just computed.
        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return hiddenStateChanged;
    }

    /**
     * Runs after every constructor redirect call, so the count and the visible list are final
     * here.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo ci) {
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialized = true;
        // A mismatch, e.g. 4998 calls for 5000 ingredients, means the visible list may miss
        // elements, and the first two empty-search shortcuts stay off.
        jeirewired$initialUidDomainComplete =
                jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
        boolean profile = SearchDiagnostics.enabled();
        // Hands SearchWarmup a task that runs one uncached search for a fixed text; forEach drains
        // the stream so the search work actually happens.
        SearchWarmup.filterCreated(() -> {
            long start = profile ? System.nanoTime() : 0L;
            this.getIngredientListUncached("stone ingot").forEach(ignored -> {});
            if (start != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - start);
            }
        });
        ArrayList<IListElement<?>> visible = jeirewired$initiallyVisible;
        long sortStart = 0L;
    long prewarmNanos = 0L;
        if (visible != null) {
            if (profile) {
                sortStart = System.nanoTime();
            }
            // A captured list that is already in native rank order is kept as is, but only when it
            // is complete; otherwise a sorted snapshot is prepared for the current comparator.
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
                        IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                );
            }
            if (profile) {
                prewarmNanos = System.nanoTime() - sortStart;
            }
            // Released so the large capture list is not held for the filter's lifetime.
            jeirewired$initiallyVisible = null;
        }
        if (profile) {
            SearchDiagnostics.ingredientFilterInit(
                    System.nanoTime() - jeirewired$filterInitStarted,
                    jeirewired$hiddenStateNanos, visible == null ? 0 : visible.size(),
                    prewarmNanos
            );
        }
    }

    /**
     * A changed sort order gets a new filter id and drops every order and cached list built under
     * the old one.
     */
    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo ci) {
        if (jeirewired$initialized) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
            jeirewired$initialOrder = null;
            jeirewired$initialNativeOrder = null;
            this.jeirewired$emptyOrder.invalidate();
            jeirewired$invalidateRecentIngredientLists();
        }
    }

    @Shadow
    private static <T> Set<T> intersection(List<Set<T>> sets) {
        throw new AssertionError();
    }

    /**
     * JEI's intersection of per-token result sets is replaced by SearchIntersection.intersect.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> sets) {
        return SearchIntersection.intersect(sets);
    }

    // Removes duplicate search results sequentially, using the search domain
    // when the element search exposes one.
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(
            Stream<IListElement<?>> stream) {
        // The domain is null when the element search does not implement SearchDomainOwner.
        return SearchDistinct.sequential(
                stream,
                this.elementSearch instanceof SearchDomainOwner owner
                        ? owner.jeirewired$searchDomain()
                        : null
        );
    }

    /**
     * Any sort inside an uncached search consumes both one-shot snapshots, tries a native rank
     * fast path first, and otherwise hands the initial snapshot to SortedResultCache.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            Stream<IListElement<?>> stream,
            Comparator<? super IListElement<?>> comparator
    ) {
        // Is 0 only if a sort runs before the constructor's return hook has assigned an id.
        if (this.jeirewired$filterId == 0L) {
            this.jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        var initial = jeirewired$initialOrder;
        // The initial snapshots are only used once.
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
        if (JEIREWIRED_NATIVE_RANK_ORDER
                && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            // Collected into a list because NativeRankOrder may decline with null, and the
            // consumed stream can then only be rebuilt from that list.
            var fastPathInput = stream.sequential().toList();
            var ordered = NativeRankOrder.order(fastPathInput);
            if (ordered != null) {
                return ordered.stream();
            }
            stream = fastPathInput.stream();
        }
        // Fallback sort keyed by filter id and search, with the captured snapshot passed along
        // when one was still pending.
        return SortedResultCache.sort(
                jeirewired$filterId, elementSearch, stream, comparator, initial);
    }
}
