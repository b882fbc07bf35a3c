/*
 * Speeds up ingredient-list filtering by reusing results that are already known instead of
 * searching, deduplicating and sorting again. While the filter is being built, a redirect around
 * each hidden-state update records the elements that start out visible. When construction returns,
 * that capture becomes either a ready list in native rank order or a sorted snapshot, and the
 * first empty-text call to getIngredientListUncached returns it once. getFilteredIngredients
 * results are cached under a generation counter, and each ingredient, visibility or sort-order
 * event bumps that counter. Set intersection, stream deduplication and stream sorting inside the
 * search are handed to helper classes, and sorting first tries native rank order.
 */
package org.galderen.jeirewired.fabric1201.mixin;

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

import org.galderen.jeirewired.fabric1201.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SortedResultCache;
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
     * Boolean.getBoolean is true only when the system property equals "true" (case-insensitive),
     * so the native-rank path is on unless it is switched off explicitly; the property is read
     * once, at class load.
     */
    @Unique
    private static final boolean JEIREWIRED_NATIVE_RANK_ORDER = !Boolean.getBoolean("jeirewired.disableNativeRankOrder");

    /**
     * Holds the empty-query order that the fallback in jeirewired$reuseInitialVisibleList uses; it
     * is dropped when ingredients are added or removed and when sort indexes change.
     */
    @Unique
    private final EmptySearchOrder jeirewired$emptyOrder = new EmptySearchOrder();

    /**
     * Compared by identity with the search stored in a snapshot, so replacing the search makes an
     * older snapshot unusable.
     */
    @Shadow
    private IElementSearch elementSearch;

    @Shadow
    @Final
    private IFilterTextSource filterTextSource;

    /**
     * Compared by identity with the sort-index comparator to decide whether native rank order or
     * visibility capture may be used.
     */
    @Shadow
    private Comparator<IListElement<?>> ingredientComparator;

    /**
     * Key passed to SortedResultCache; zero means no id has been drawn yet. The constructor-return
     * injector sets a fresh id, and a sort-index change replaces it so results stored under the
     * old id no longer match.
     */
    @Unique
    private long jeirewired$filterId;

    /**
     * Passed with every recent-list get and put; raising it means a lookup can no longer match a
     * list stored under an earlier value.
     */
    @Unique
    private long jeirewired$recentIngredientGeneration;

    @Unique
    private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();

    /**
     * One-shot sorted snapshot of the initially visible elements; it is cleared once used and on
     * cache invalidation, sort changes or any redirected sort.
     */
    @Unique
    private SortedResultCache.Snapshot jeirewired$initialOrder;

    /**
     * One-shot immutable copy of the captured elements, set only when they are already in native
     * rank order and the domain is complete.
     */
    @Unique
    private List<IListElement<?>> jeirewired$initialNativeOrder;

    /**
     * Counts every element passed through the redirected hidden-state update during construction,
     * whether or not it is captured.
     */
    @Unique
    private int jeirewired$initialElementCount;

    /**
     * True when the constructor updated exactly as many elements as the search holds, for example
     * 5000 calls against 5000 ingredients; 4999 against 5000 leaves it false, and then neither
     * one-shot list is reused.
     */
    @Unique
    private boolean jeirewired$initialUidDomainComplete;

    /**
     * Set only at the end of construction, so a markSortIndexesDirty call made during construction
     * does not reset state.
     */
    @Unique
    private boolean jeirewired$initialized;

    @Unique
    private boolean jeirewired$captureVisibility;

    /**
     * The capture decision is made once, on the first redirected element, and is reused for every
     * later element.
     */
    @Unique
    private boolean jeirewired$visibilityCaptureChecked;

    @Unique
    private int jeirewired$initialVisibilityCapacity;

    /**
     * Visible elements in construction order; this buffer exists only while construction is
     * running and is nulled when it returns.
     */
    @Unique
    private ArrayList<IListElement<?>> jeirewired$initiallyVisible;

    /**
     * Profiling timestamps and totals; they stay zero unless diagnostics are enabled.
     */
    @Unique
    private long jeirewired$filterInitStarted;

    @Unique
    private long jeirewired$hiddenStateNanos;

    /**
     * On a cache hit the cached list is set as the return value, which cancels the original
     * method. On a miss the method runs normally and the RETURN injector stores its result under
     * the same generation, type, element list and filter text.
     */
    @Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$readRecentIngredientList(IIngredientType<T> ingredientType, CallbackInfoReturnable<List<T>> callback) {
        // When caching is off, both this injector and the RETURN injector do nothing, so the
        // original behaviour is unchanged.
        if (!SearchDiagnostics.cacheEnabled()) {
            return;
        }
        this.getElements();
        List<IElement<?>> elements = this.getElements();
        // The unchecked cast holds because the RETURN injector stores each list under the same
        // ingredient type that is used here for the lookup.
        List<T> cached = (List<T>) jeirewired$recentIngredientLists.get(
            jeirewired$recentIngredientGeneration,
            ingredientType,
            elements,
            this.filterTextSource.getFilterText()
        );
        if (cached != null) {
            SearchDiagnostics.finalListCacheHit();
            SearchDiagnostics.cacheHit();
            callback.setReturnValue(cached);
        } else {
            SearchDiagnostics.finalListCacheMiss();
        }
    }

    /**
     * Runs only when the original body reaches its return, so a list returned by the HEAD hit
     * above is not stored a second time.
     */
    @Inject(method = "getFilteredIngredients", at = @At("RETURN"))
    private <T> void jeirewired$writeRecentIngredientList(IIngredientType<T> ingredientType, CallbackInfoReturnable<List<T>> callback) {
        if (SearchDiagnostics.cacheEnabled()) {
            jeirewired$recentIngredientLists.put(
                jeirewired$recentIngredientGeneration,
                ingredientType,
                this.getElements(),
                this.filterTextSource.getFilterText(),
                callback.getReturnValue()
            );
            SearchDiagnostics.finalListCacheStore();
        }
    }

    /**
     * The counter is raised before invalidate is called, so the cache receives the generation that
     * later get and put calls will use.
     */
    @Unique
    private void jeirewired$invalidateRecentIngredientLists() {
        jeirewired$recentIngredientGeneration++;
        jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
    }

    /**
     * Shadow bodies are placeholders; calls to these methods bind to the target class's own
     * implementations.
     */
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
     * Takes over an uncached list request in one of three ways: the one-shot native-order list,
     * the one-shot sorted snapshot, or a rank-ordered empty-query list. Returning without a value
     * lets the original search run.
     */
    @Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
    private void jeirewired$reuseInitialVisibleList(
        String filterText,
        CallbackInfoReturnable<Stream<ITypedIngredient<?>>> callback
    ) {
        // The snapshot is read before any branch can clear the field.
        SortedResultCache.Snapshot snapshot = this.jeirewired$initialOrder;
        // The native list is given out once and then dropped, so a second empty query takes one of
        // the other paths.
        if (filterText.isEmpty() && this.jeirewired$initialNativeOrder != null && jeirewired$initialUidDomainComplete) {
            List<IListElement<?>> visible = this.jeirewired$initialNativeOrder;
            this.jeirewired$initialNativeOrder = null;
            callback.setReturnValue(visible.stream().map(IListElement::getTypedIngredient));
            return;
        }

        // A snapshot is refused for non-empty text, an incomplete domain, or when the search or
        // comparator has been replaced since it was taken (identity checks).
        if (!filterText.isEmpty()
            || snapshot == null
            || !jeirewired$initialUidDomainComplete
            || snapshot.search() != elementSearch
            || snapshot.comparator() != ingredientComparator) {
            // This fallback applies to empty text only. The cached order is filtered by isVisible
            // at call time, so visibility changes made after caching still apply; a null order
            // falls through to the original method.
            if (filterText.isEmpty()
                && JEIREWIRED_NATIVE_RANK_ORDER
                && this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                && this.elementSearch instanceof SearchDomainOwner owner) {
                List<IListElement<?>> ordered = jeirewired$emptyOrder.get(
                    owner.jeirewired$searchDomain(),
                    this.elementSearch.getAllIngredients()
                );
                if (ordered != null) {
                    callback.setReturnValue(
                        ordered.stream()
                            .filter(IListElement::isVisible)
                            .map(IListElement::getTypedIngredient)
                    );
                }
            }
            return;
        }

        // The snapshot is single-use; it is cleared before its contents are returned.
        this.jeirewired$initialOrder = null;
        callback.setReturnValue(snapshot.sorted().stream().map(IListElement::getTypedIngredient));
    }

    /**
     * Drops only the one-shot initial lists; the recent-list generation and the empty-query order
     * are left as they are.
     */
    @Inject(method = "invalidateCache", at = @At("HEAD"))
    private void jeirewired$clearInitialList(CallbackInfo callback) {
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
    }

    /**
     * Adding or removing ingredients changes the element set, so both the empty-query order and
     * the recent lists become stale.
     */
    @Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
    private void jeirewired$invalidateIngredientOrder(CallbackInfo callback) {
        jeirewired$emptyOrder.invalidate();
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * With require = 0, a target lacking this method does not stop the mixin from applying; only
     * the recent lists are invalidated here.
     */
    @Inject(method = "onIngredientsUpdated", at = @At("HEAD"), require = 0)
    private void jeirewired$invalidateUpdatedIngredients(CallbackInfo callback) {
        jeirewired$invalidateRecentIngredientLists();
    }

    /**
     * Each listed method that exists invalidates the recent lists on entry; with require = 0,
     * names the target lacks are skipped without failing.
     */
    @Inject(
        method = {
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
    private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo callback) {
        jeirewired$invalidateRecentIngredientLists();
    }

    // Wraps the hidden-state update during construction and records which elements start out visible.
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
    private boolean jeirewired$captureInitialVisibility(
        IngredientFilter instance,
        IListElement<?> element
    ) {
        // This count is later compared with the search's ingredient count to decide whether the
        // captured domain is complete.
        jeirewired$initialElementCount++;
        boolean profile = SearchDiagnostics.enabled();
        // The whole-construction timer starts at the first redirected element, and only when
        // profiling.
        if (profile && jeirewired$filterInitStarted == 0L) {
            jeirewired$filterInitStarted = System.nanoTime();
        }
        long stateStarted = profile ? System.nanoTime() : 0L;
        // The target's own update still runs, and its result is passed back unchanged, so the
        // constructor's behaviour is preserved.
        boolean changed = this.updateHiddenState(element);
        if (stateStarted != 0L) {
            jeirewired$hiddenStateNanos += System.nanoTime() - stateStarted;
        }
        // Capacity is the search's total ingredient count. Capture is enabled only if
        // SortedResultCache accepts that size and the comparator is the sort-index comparator.
        if (!jeirewired$visibilityCaptureChecked) {
            jeirewired$visibilityCaptureChecked = true;
            jeirewired$initialVisibilityCapacity = this.elementSearch.getAllIngredients().size();
            jeirewired$captureVisibility = SortedResultCache.canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
                && this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
            if (jeirewired$captureVisibility) {
                jeirewired$initiallyVisible = new ArrayList<>(jeirewired$initialVisibilityCapacity);
            }
        }
        // isVisible is read after the update, so it reflects the state that was just computed.
        if (jeirewired$captureVisibility && element.isVisible()) {
            jeirewired$initiallyVisible.add(element);
        }
        return changed;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$prewarmInitialListOrder(CallbackInfo callback) {
        this.jeirewired$filterId = SortedResultCache.nextFilterId();
        this.jeirewired$initialized = true;
        // With zero elements, both count and capacity are 0, so the domain counts as complete, but
        // nothing was captured.
        this.jeirewired$initialUidDomainComplete = jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
        boolean profile = SearchDiagnostics.enabled();
        // Registers a deferred warm-up that runs a fixed two-word query through the uncached path;
        // its timing is reported only when profiling.
        SearchWarmup.filterCreated(() -> {
            long started = profile ? System.nanoTime() : 0L;
            // The empty forEach forces the lazy stream to run all of its stages.
            this.getIngredientListUncached("stone ingot").forEach(ingredient -> {
            });
            if (started != 0L) {
                SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - started);
            }
        });
        ArrayList<IListElement<?>> captured = this.jeirewired$initiallyVisible;
        long prewarmStarted = profile ? System.nanoTime() : 0L;
        if (captured != null) {
            // Captured elements that NativeRankOrder reports as already ordered are kept as an
            // immutable copy, but only when the domain is complete. Otherwise, or when the flag is
            // off, SortedResultCache prepares a sorted snapshot from them.
            if (JEIREWIRED_NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(captured)) {
                if (this.jeirewired$initialUidDomainComplete) {
                    this.jeirewired$initialNativeOrder = List.copyOf(captured);
                }
            } else {
                this.jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
                    this.jeirewired$filterId,
                    this.elementSearch,
                    captured,
                    this.ingredientComparator,
                    IngredientSorterAccessor.jeirewired$getSortIndexComparator()
                );
            }
        }
        // Prewarm time is reported as zero when profiling is off or nothing was captured.
        long prewarmNanos = !profile || captured == null
            ? 0L
            : System.nanoTime() - prewarmStarted;
        // The capture buffer is dropped; the local reference remains available for the size
        // reported below.
        this.jeirewired$initiallyVisible = null;
        if (profile) {
            SearchDiagnostics.ingredientFilterInit(
                System.nanoTime() - jeirewired$filterInitStarted,
                jeirewired$hiddenStateNanos,
                captured == null ? 0 : captured.size(),
                prewarmNanos
            );
        }
    }

    /**
     * Sort indexes changed: a new filter id stops matches on results sorted under the old order,
     * and every list derived from that order is discarded. This is skipped until construction has
     * finished.
     */
    @Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
    private void jeirewired$invalidateChangedSortOrder(CallbackInfo callback) {
        if (this.jeirewired$initialized) {
            this.jeirewired$filterId = SortedResultCache.nextFilterId();
            this.jeirewired$initialOrder = null;
            this.jeirewired$initialNativeOrder = null;
            jeirewired$emptyOrder.invalidate();
            jeirewired$invalidateRecentIngredientLists();
        }
    }

    @Shadow
    private static <T> Set<T> intersection(List<Set<T>> searchResults) {
        throw new AssertionError();
    }

    /**
     * Search-result intersection in getSearchResults goes to SearchIntersection instead of the
     * target's own method.
     */
    @Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
    private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> searchResults) {
        return SearchIntersection.intersect(searchResults);
    }

    /**
     * Replaces the distinct() step of the uncached search; the search domain is passed when the
     * search exposes one, otherwise null.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(Stream<IListElement<?>> candidates) {
        return SearchDistinct.sequential(
            candidates,
            this.elementSearch instanceof SearchDomainOwner owner ? owner.jeirewired$searchDomain() : null
        );
    }

    /**
     * Replaces the sorted(comparator) step; its result becomes the stream the search returns.
     */
    @Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
    private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
        Stream<IListElement<?>> candidates,
        Comparator<? super IListElement<?>> comparator
    ) {
        // Zero means the constructor-return injector has not assigned an id yet, so one is drawn
        // here.
        if (this.jeirewired$filterId == 0L) {
            this.jeirewired$filterId = SortedResultCache.nextFilterId();
        }
        // Any full sort consumes both one-shot lists; the snapshot taken here is offered to this
        // one sort only.
        SortedResultCache.Snapshot initial = this.jeirewired$initialOrder;
        this.jeirewired$initialOrder = null;
        this.jeirewired$initialNativeOrder = null;
        // The candidates are collected into a list because a stream can be traversed only once. If
        // NativeRankOrder cannot order them (null), the same list is streamed again for the
        // general sort.
        if (JEIREWIRED_NATIVE_RANK_ORDER && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
            List<IListElement<?>> current = candidates.sequential().toList();
            List<IListElement<?>> rankOrdered = NativeRankOrder.order(current);
            if (rankOrdered != null) {
                return rankOrdered.stream();
            }
            candidates = current.stream();
        }
        // The general sort receives the filter id, the search, the candidates, the comparator and
        // any consumed initial snapshot.
        return SortedResultCache.sort(
            jeirewired$filterId,
            elementSearch,
            candidates,
            comparator,
            initial
        );
    }
}
