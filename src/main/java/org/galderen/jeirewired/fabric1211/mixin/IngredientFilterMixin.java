/*
 * Mixin on JEI's IngredientFilter that makes ingredient list queries faster. During construction
 * it wraps each updateHiddenState call to count the elements and, when the sort-index comparator
 * is active, to collect the visible ones in call order. At constructor return that capture becomes
 * either a ready native-order list or a prepared sorted snapshot, and the first query with empty
 * filter text uses it once. Later searches send their intersection, deduplication and sorting
 * steps through shared helpers. Per-type results are memoized under a generation counter. Hooks on
 * ingredient, visibility and sort changes drop the one-shot lists and raise the generation.
 */
package org.galderen.jeirewired.fabric1211.mixin;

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

import org.galderen.jeirewired.fabric1211.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.TypedIngredientFilter;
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
     * Read once at class load. Setting the system property jeirewired.disableNativeRankOrder to
     * true turns off three paths: the empty-text rank order, the reuse of the captured native
     * list, and NativeRankOrder in the sort redirect.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER = !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    /**
     * Holds the order used for empty filter text. It is invalidated when ingredients are added or
     * removed and when sort indexes are marked dirty.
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
     * Key passed to SortedResultCache for this filter. The constructor hook and every sort-index
     * change give it a fresh value from nextFilterId, and the sort redirect assigns one if it is
     * still zero.
     */
    @Unique
    private long jeirewired$filterId;

    /**
     * One-shot sorted snapshot of the initially visible elements. The first empty-text query or
     * sort that reaches it takes it and sets it to null. invalidateCache and sort-index changes
     * also clear it.
     */
    @Unique
    private SortedResultCache.Snapshot jeirewired$initialOrder;

    /**
     * One-shot immutable copy of the captured visible list, kept only when that list is already in
     * native rank order. The first empty-text query returns it as it is.
     */
    @Unique
    private List<IListElement<?>> jeirewired$initialNativeOrder;

    /**
     * Every get and put on the recent-list cache passes this value. Each invalidation increments
     * it.
     */
    @Unique
    private long jeirewired$recentIngredientGeneration;

    @Unique
    private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();

    /**
     * Counts updateHiddenState calls during construction. It is compared with the ingredient count
     * to tell whether the capture saw every ingredient.
     */
    @Unique
    private int jeirewired$initialElementCount;

    /**
     * Gates both one-shot initial lists. It is true only when the constructor made as many
     * hidden-state updates as the search holds ingredients.
     */
    @Unique
    private boolean jeirewired$initialUidDomainComplete;

    @Unique
    private boolean jeirewired$initialized;

    /**
     * Whether visible elements are being collected during construction.
     */
    @Unique
    private boolean jeirewired$captureVisibility;

    /**
     * Makes sure the capture decision is taken only once, on the first hidden-state update.
     */
    @Unique
    private boolean jeirewired$visibilityCaptureChecked;

    /**
     * Ingredient count read at that first update. It serves as the list capacity and as the
     * completeness target.
     */
    @Unique
    private int jeirewired$initialVisibilityCapacity;

    /**
     * Elements visible during construction, in call order. Set to null once the constructor hook
     * has converted them.
     */
    @Unique
    private ArrayList<IListElement<?>> jeirewired$initiallyVisible;

    /**
     * Time of the first hidden-state update. It is set only while diagnostics are enabled.
     */
    @Unique
    private long jeirewired$filterInitStarted;

    /**
     * Accumulated time spent in updateHiddenState during construction, when profiling.
     */
    @Unique
    private long jeirewired$hiddenStateNanos;

    /**
     * Shadow stub. Calls resolve to the target's own method, so this body is reached only if the
     * mixin fails to apply.
     */
    @Shadow
    private boolean updateHiddenState(final IListElement<?> element) {
        throw new AssertionError();
    }

    @Shadow
    public abstract List<IElement<?>> getElements();

    @Shadow
    private Stream<ITypedIngredient<?>> getIngredientListUncached(final String filterText) {
        throw new AssertionError();
    }

    /**
     * Tries three empty-text shortcuts in order. Each one that sets a return value cancels JEI's
     * method. Any non-empty text, or a failed check in every branch, falls through to the normal
     * search.
     */
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(
            final String filterText,
            final CallbackInfoReturnable<Stream<ITypedIngredient<?>>> callback
    ) {
        final SortedResultCache.Snapshot initial = jeirewired$initialOrder;
        if (filterText.isEmpty() && jeirewired$initialNativeOrder != null && jeirewired$initialUidDomainComplete) {
            final List<IListElement<?>> ordered = jeirewired$initialNativeOrder;
            // Cleared before returning so the list serves only one query. Later empty queries go
            // through the other branches.
            jeirewired$initialNativeOrder = null;
            callback.setReturnValue(ordered.stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The snapshot is reused only if the search and comparator are the same objects it was
        // built with. Reference checks reject it after either has been replaced.
        if (filterText.isEmpty()
                && initial != null
                && jeirewired$initialUidDomainComplete
                && initial.search() == elementSearch
                && initial.comparator() == ingredientComparator) {
            jeirewired$initialOrder = null;
            callback.setReturnValue(initial.sorted().stream().map(IListElement::getTypedIngredient));
            return;
        }
        // The stored order is filtered by isVisible on every call, so elements hidden after it was
        // built drop out. A null order falls through to JEI's own search.
        if (filterText.isEmpty()
                && JEIREWIRED_NATIVE_RANK_ORDER
                && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                && elementSearch instanceof SearchDomainOwner owner) {
            final var order = jeirewired$emptyOrder.get(owner.jeirewired$searchDomain(), elementSearch.getAllIngredients());
            if (order != null) {
                callback.setReturnValue(order.stream()
                        .filter(IListElement::isVisible)
                        .map(IListElement::getTypedIngredient));
            }
        }
    }

    /**
     * Drops only the one-shot lists. The empty order and the typed lists are cleared by other
     * hooks.
     */
    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(final CallbackInfo callback) {
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
    }

    /**
     * The element set has changed, so both the empty-text order and the typed lists are stale.
     */
    @Inject(
            method = {"onIngredientsAdded", "onIngredientsRemoved"},
            at = @At("HEAD")
    )
    private void jeirewired$invalidateIngredientOrder(final CallbackInfo callback) {
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Replaces getFilteredIngredients. With caching off, it selects the type from the current
     * elements directly. Otherwise the key is the generation, type, element list and filter text,
     * and a miss selects, stores and returns the result. For example, two item-type calls with the
     * same text and no invalidation between them make the second lookup use the same key as the
     * first put.
     */
    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$filterIngredientType(
            final IIngredientType<T> type,
            final CallbackInfoReturnable<List<T>> callback
    ) {
        final List<IElement<?>> elements = getElements();
        if (!SearchDiagnostics.cacheEnabled()) {
            callback.setReturnValue(TypedIngredientFilter.select(elements, type));
            return;
        }

        final String filterText = filterTextSource.getFilterText();
        final List<?> cached = jeirewired$recentIngredientLists
                .get(jeirewired$recentIngredientGeneration, type, elements, filterText);
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            callback.setReturnValue((List<T>) cached);
            return;
        }

        SearchDiagnostics.finalListCacheMiss();
        final List<T> results = TypedIngredientFilter.select(elements, type);
        jeirewired$recentIngredientLists.put(jeirewired$recentIngredientGeneration, type, elements, filterText, results);
        SearchDiagnostics.finalListCacheStore();
        callback.setReturnValue(results);
    }

    /**
     * Increments before invalidating, so the cache receives the new generation and later gets and
     * puts use it.
     */
    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        jeirewired$recentIngredientGeneration++;
        jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * require = 0 lets this injection apply even when some of these method names are absent from
     * the target. Each method that is present invalidates the typed lists on entry.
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
            require = 0
    )
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(final CallbackInfo callback) {
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Still calls updateHiddenState and returns its result unchanged. Around that call it counts,
     * times and captures.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(
            final IngredientFilter instance,
            final IListElement<?> element
    ) {
        jeirewired$initialElementCount++;
        final boolean profile = SearchDiagnostics.enabled();
        // The init timer starts at the first hidden-state update, not at the start of the
        // constructor.
        if (profile && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }
        final long started = profile ? System.nanoTime() : 0L;
        final boolean changed = updateHiddenState(element);
        if (started != 0L) {
            jeirewired$hiddenStateNanos += System.nanoTime() - started;
        }

        // The capture runs only if SortedResultCache accepts this many ingredients and the
        // comparator is JEI's sort-index comparator by reference.
        if (!jeirewired$visibilityCaptureChecked) {
            jeirewired$visibilityCaptureChecked = true;
            jeirewired$initialVisibilityCapacity = elementSearch.getAllIngredients().size();
            jeirewired$captureVisibility = SortedResultCache
                    .canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
                    && ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (jeirewired$captureVisibility) {
                jeirewired$initiallyVisible = new ArrayList<>(jeirewired$initialVisibilityCapacity);
            }
        }
        // isVisible is read after the update, so it reflects the state just computed.
        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    /**
     * Runs at constructor return. It sets initialized, which lets markSortIndexesDirty act from
     * now on, then records completeness, registers a warm-up search and converts the capture.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(final CallbackInfo callback) {
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialized = true;
        // Example: 5000 ingredients and 5000 updates gives true. 4990 updates gives false, and
        // both one-shot lists go unused. With no updates at all, both values are 0 and the result
        // is true.
        jeirewired$initialUidDomainComplete =
                jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
        final boolean profile = SearchDiagnostics.enabled();
        // SearchWarmup decides when this task runs. The task runs a fixed query and drains the
        // lazy stream so the search pipeline actually executes.
        SearchWarmup.filterCreated(() -> {
            final long warmStarted = profile ? System.nanoTime() : 0L;
            getIngredientListUncached("stone ingot").forEach(ingredient -> {
            });
            if (warmStarted != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - warmStarted);
            }
        });
        final var initiallyVisible = jeirewired$initiallyVisible;
        long prewarmNanos = 0L;
        if (initiallyVisible != null) {
            final long prewarmStarted = profile ? System.nanoTime() : 0L;
            // A list that is already in native rank order is copied as it is. Any other list gets
            // a sorted snapshot, which the query path reuses only when the capture is complete.
            if (JEIREWIRED_NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(initiallyVisible)) {
                // Only reuse the captured list when the capture pass saw every ingredient.
                if (jeirewired$initialUidDomainComplete) {
                    jeirewired$initialNativeOrder = List.copyOf(initiallyVisible);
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
            if (profile) {
                prewarmNanos = System.nanoTime() - prewarmStarted;
            }
            // Released after conversion. The local variable still supplies the count to
            // diagnostics.
            jeirewired$initiallyVisible = null;
        }
        if (profile) {
            SearchDiagnostics.ingredientFilterInit(
                    System.nanoTime() - jeirewired$filterInitStarted,
                    jeirewired$hiddenStateNanos,
                    initiallyVisible == null ? 0 : initiallyVisible.size(),
                    prewarmNanos
            );
        }
    }

    /**
     * Ignored until the constructor hook has run. After that, the filter gets a new id and every
     * derived order and list is dropped.
     */
    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(final CallbackInfo callback) {
        if (!jeirewired$initialized) {
            return;
        }
        jeirewired$filterId = SortedResultCache.nextFilterId();
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    @Shadow
    private static <T> Set<T> intersection(final List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    /**
     * Intersects the per-term result sets with SearchIntersection instead of JEI's own helper.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(final List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    /**
     * Replaces Stream.distinct. It passes the search domain when elementSearch provides one, and
     * null otherwise.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(final Stream<IListElement<?>> candidates) {
        return SearchDistinct.sequential(
                candidates,
                elementSearch instanceof SearchDomainOwner owner ? owner.jeirewired$searchDomain() : null);
    }

    /**
     * Consumes both one-shot lists so they are never served after a search has sorted.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
            Stream<IListElement<?>> candidates,
            final Comparator<? super IListElement<?>> comparator
    ) {
        if (jeirewired$filterId == 0L) {
            jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        final var initial = jeirewired$initialOrder;
        jeirewired$initialOrder = null;
        jeirewired$initialNativeOrder = null;
        // Only for the sort-index comparator. The candidates are collected sequentially into a
        // list that NativeRankOrder can order, and a null result falls back to the general sort.
        if (JEIREWIRED_NATIVE_RANK_ORDER && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            final List<IListElement<?>> current = candidates.sequential().toList();
            final var ordered = NativeRankOrder.order(current);
            if (ordered != null) {
                return ordered.stream();
            }
            // toList has already consumed the stream, so a fresh stream over the collected list
            // replaces it.
            candidates = current.stream();
        }
        return SortedResultCache.sort(jeirewired$filterId, elementSearch, candidates, comparator, initial);
    }
}
