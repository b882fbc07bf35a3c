/*
 * Adds caching and ordering shortcuts to JEI's ingredient filter. During construction it watches
 * each hidden-state update, counts and optionally records the visible elements, then at
 * constructor return presorts them or keeps them as-is when they are already in sort-index order.
 * The first empty query consumes that snapshot, and later empty queries may use the per-filter
 * empty-search order. Per-type result lists are cached under a generation counter that rises on
 * any filter-state change. Sort-order and ingredient changes drop the snapshots and bump the
 * filter id, so stale sorted results are not reused.
 */
package org.galderen.jeirewired.fabric262.mixin;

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

import org.galderen.jeirewired.fabric262.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.fabric262.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.fabric262.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.fabric262.shared.jeirewired.TypedIngredientFilter;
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
 * Result caching and sort-order picks for {@link IngredientFilter}.
 * <ul>
 *   <li>Per-filter {@link SortedResultCache} / initial-list reuse cuts redundant sorts on equal result sets.</li>
 *   <li>{@link NativeRankOrder} avoids comparator work when the sort index already encodes order.</li>
 *   <li>{@link EmptySearchOrder} reuses the empty-query order until ingredients are added or removed.</li>
 * </ul>
 * <p>Tunable: {@code jeirewired.disableNativeRankOrder}.</p>
 */
@Mixin(value = IngredientFilter.class, remap = false)
public abstract class IngredientFilterMixin {
	/**
	 * Read once at class load, so changing the property at runtime has no effect.
	 */
	@Unique
	private static final boolean JEIREWIRED_NATIVE_RANK_ORDER = !Boolean.getBoolean("jeirewired.disableNativeRankOrder");
	/**
	 * Holds the empty-query order for this filter; invalidated when ingredients are added or
	 * removed and when sort indexes go dirty.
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
	 * Key for this filter's entries in SortedResultCache; zero until first assigned, and replaced
	 * on sort-index changes so old entries stop matching.
	 */
	@Unique
	private long jeirewired$filterId;
	/**
	 * One-shot sorted snapshot of the initially visible elements; cleared on first use, on any
	 * sort, and on cache or sort-order invalidation.
	 */
	@Unique
	private SortedResultCache.Snapshot jeirewired$initialOrder;
	/**
	 * One-shot copy of the initially visible elements when capture order already matched native
	 * rank; consumed like the sorted snapshot.
	 */
	@Unique
	private List<IListElement<?>> jeirewired$initialNativeOrder;
	/**
	 * Passed with every recent-list get and put; raising it ties lookups to the current filter
	 * state.
	 */
	@Unique
	private long jeirewired$recentIngredientGeneration;
	@Unique
	private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();
	/**
	 * Number of hidden-state updates the constructor made; compared with the ingredient count to
	 * judge completeness.
	 */
	@Unique
	private int jeirewired$initialElementCount;
	/**
	 * True when the constructor visited exactly as many elements as the search holds, e.g. 5000
	 * updates for 5000 ingredients; snapshots are only served when it holds.
	 */
	@Unique
	private boolean jeirewired$initialUidDomainComplete;
	/**
	 * Set at constructor return; markSortIndexesDirty does nothing before then.
	 */
	@Unique
	private boolean jeirewired$initialized;
	/**
	 * Decided once, on the first hidden-state update, from the ingredient count and whether the
	 * comparator is the sort-index comparator.
	 */
	@Unique
	private boolean jeirewired$captureVisibility;
	@Unique
	private boolean jeirewired$visibilityCaptureChecked;
	/**
	 * Ingredient count read at the first update; sizes the capture list and is the completeness
	 * target.
	 */
	@Unique
	private int jeirewired$initialVisibilityCapacity;
	/**
	 * Visible elements in constructor visit order; released once the constructor returns.
	 */
	@Unique
	private ArrayList<IListElement<?>> jeirewired$initiallyVisible;
	/**
	 * Profiling start time, taken only when diagnostics are on; zero means not yet started.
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
	private Stream<ITypedIngredient<?>> getIngredientListUncached(String filter) {
		throw new AssertionError();
	}

	/**
	 * Tries three shortcuts for the empty query, in order: the native-order snapshot, then the
	 * sorted snapshot, then the cached empty-search order. If none applies, JEI's own search runs.
	 */
	@Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
	private void jeirewired$reuseInitialVisibleList(String filter, CallbackInfoReturnable<Stream<ITypedIngredient<?>>> cir) {
		var initial = jeirewired$initialOrder;
		if (filter.isEmpty() && jeirewired$initialNativeOrder != null && jeirewired$initialUidDomainComplete) {
			var snapshot = jeirewired$initialNativeOrder;
			// Cleared before returning so only the first empty query uses the snapshot; later ones
			// fall through.
			jeirewired$initialNativeOrder = null;
			cir.setReturnValue(snapshot.stream().map(IListElement::getTypedIngredient));
			return;
		}
		// Identity checks reject the snapshot if the search or comparator was replaced after it
		// was built.
		if (filter.isEmpty() && initial != null && jeirewired$initialUidDomainComplete
				&& initial.search() == this.elementSearch && initial.comparator() == this.ingredientComparator) {
			jeirewired$initialOrder = null;
			cir.setReturnValue(initial.sorted().stream().map(IListElement::getTypedIngredient));
			return;
		}
		// The cached order is only valid for the sort-index comparator and a search that exposes
		// its domain.
		if (filter.isEmpty()
				&& JEIREWIRED_NATIVE_RANK_ORDER
				&& this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
				&& this.elementSearch instanceof SearchDomainOwner domain) {
			var ordered = this.jeirewired$emptyOrder.get(domain.jeirewired$searchDomain(), this.elementSearch.getAllIngredients());
			if (ordered != null) {
				// Visibility is checked on each call because the cached order covers every
				// ingredient, hidden ones included; a null order leaves JEI's search to run.
				cir.setReturnValue(ordered.stream().filter(IListElement::isVisible).map(IListElement::getTypedIngredient));
			}
		}
	}

	@Inject(method = "invalidateCache", at = @At("HEAD"))
	private void jeirewired$clearInitialList(CallbackInfo ci) {
		this.jeirewired$initialOrder = null;
		this.jeirewired$initialNativeOrder = null;
	}

	@Inject(method = {"onIngredientsAdded", "onIngredientsRemoved"}, at = @At("HEAD"))
	private void jeirewired$invalidateIngredientOrder(CallbackInfo ci) {
		this.jeirewired$emptyOrder.invalidate();
		this.jeirewired$invalidateRecentIngredientLists();
	}

	/**
	 * Serves per-type lists from a small cache keyed by generation, type, element list and filter
	 * text; with caching disabled it always selects afresh.
	 */
	@Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
	private <T> void jeirewired$filterIngredientType(IIngredientType<T> type, CallbackInfoReturnable<List<T>> cir) {
		List<IElement<?>> elements = this.getElements();
		if (!SearchDiagnostics.cacheEnabled()) {
			cir.setReturnValue(TypedIngredientFilter.select(elements, type));
			return;
		}

		String filter = this.filterTextSource.getFilterText();
		List<?> cached = this.jeirewired$recentIngredientLists.get(
				this.jeirewired$recentIngredientGeneration, type, elements, filter);
		if (cached != null) {
			SearchDiagnostics.finalListCacheHit();
			SearchDiagnostics.cacheHit();
			// The cast is unchecked and relies on put storing the list selected for that same
			// type.
			cir.setReturnValue((List<T>) cached);
			return;
		}

		SearchDiagnostics.finalListCacheMiss();
		List<T> selected = TypedIngredientFilter.select(elements, type);
		this.jeirewired$recentIngredientLists.put(
				this.jeirewired$recentIngredientGeneration, type, elements, filter, selected);
		SearchDiagnostics.finalListCacheStore();
		cir.setReturnValue(selected);
	}

	@Unique
	private void jeirewired$invalidateRecentIngredientLists() {
		// The counter is raised before invalidate so the cache sees the new generation.
		this.jeirewired$recentIngredientGeneration++;
		this.jeirewired$recentIngredientLists.invalidate(this.jeirewired$recentIngredientGeneration);
	}

	/**
	 * With require = 0 each listed target is optional, so the mixin still applies when some are
	 * missing.
	 */
	@Inject(method = {
			"onIngredientsUpdated",
			"onEditModeChanged",
			"updateHidden",
			"onIngredientVisibilityChanged",
			"onIngredientsVisibilityChanged",
			// Best-effort hooks; targets missing from the loaded JEI build are skipped.
			"markSearchIndexDirty",
			"refreshSearch",
			"rebuildItemFilter",
			"onIngredientSortOrderConfigChanged",
			"onIngredientTypeSortOrderConfigChanged"
	}, at = @At("HEAD"), require = 0)
	private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo ci) {
		this.jeirewired$invalidateRecentIngredientLists();
	}

	/**
	 * Wraps each constructor call to updateHiddenState to count elements, time them when
	 * profiling, and record those left visible.
	 */
	@Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
	private boolean jeirewired$captureInitialVisibility(IngredientFilter instance, IListElement<?> element) {
		jeirewired$initialElementCount++;
		boolean profile = SearchDiagnostics.enabled();
		if (profile && jeirewired$filterInitStarted == 0L) {
			jeirewired$filterInitStarted = System.nanoTime();
		}
		long fineStart = profile ? System.nanoTime() : 0L;
		boolean changed = this.updateHiddenState(element);
		// fineStart is only non-zero when profiling, so the subtraction is skipped otherwise.
		if (fineStart != 0L) {
			jeirewired$hiddenStateNanos += System.nanoTime() - fineStart;
		}
		// Capture setup runs once, on the first element, because it needs the search's full
		// ingredient count.
		if (!jeirewired$visibilityCaptureChecked) {
			jeirewired$visibilityCaptureChecked = true;
			jeirewired$initialVisibilityCapacity = this.elementSearch.getAllIngredients().size();
			jeirewired$captureVisibility = SortedResultCache.canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
					&& this.ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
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
	 * Runs after the constructor: assigns a filter id, fixes completeness, schedules a warm-up
	 * search and presorts the captured visible elements.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void jeirewired$prewarmInitialListOrder(CallbackInfo ci) {
		jeirewired$filterId = SortedResultCache.nextFilterId();
		jeirewired$initialized = true;
		jeirewired$initialUidDomainComplete = jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
		boolean profile = SearchDiagnostics.enabled();
		SearchWarmup.filterCreated(() -> {
			long query = profile ? System.nanoTime() : 0L;
			// The stream is drained with forEach because a lazy stream would otherwise do no
			// search work.
			this.getIngredientListUncached("stone ingot").forEach(ignored -> {
			});
			if (query != 0L) {
				SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - query);
			}
		});
		ArrayList<IListElement<?>> captured = jeirewired$initiallyVisible;
		long presorted = 0L;
		if (captured != null) {
			long beforeSort = profile ? System.nanoTime() : 0L;
			// If capture order already matches native rank, no sort is needed; the copy is kept
			// only when capture was complete, otherwise nothing is stored and the normal sort runs
			// later.
			if (JEIREWIRED_NATIVE_RANK_ORDER && NativeRankOrder.initiallyOrdered(captured)) {
				if (jeirewired$initialUidDomainComplete) {
					jeirewired$initialNativeOrder = List.copyOf(captured);
				}
			} else {
				jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
						jeirewired$filterId, this.elementSearch, captured,
						this.ingredientComparator, IngredientSorterAccessor.jeirewired$getSortIndexComparator());
			}
			if (profile) {
				presorted = System.nanoTime() - beforeSort;
			}
			// Dropped so the capture list is not held for the filter's lifetime.
			jeirewired$initiallyVisible = null;
		}
		if (profile) {
			SearchDiagnostics.ingredientFilterInit(System.nanoTime() - jeirewired$filterInitStarted,
					jeirewired$hiddenStateNanos, captured == null ? 0 : captured.size(), presorted);
		}
	}

	/**
	 * A fresh filter id makes SortedResultCache entries for the old order unreachable; the other
	 * resets drop snapshots and cached lists built on it.
	 */
	@Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
	private void jeirewired$invalidateChangedSortOrder(CallbackInfo ci) {
		if (this.jeirewired$initialized) {
			this.jeirewired$filterId = SortedResultCache.nextFilterId();
			this.jeirewired$initialOrder = null;
			this.jeirewired$initialNativeOrder = null;
			this.jeirewired$emptyOrder.invalidate();
			this.jeirewired$invalidateRecentIngredientLists();
		}
	}

	@Shadow
	private static <T> Set<T> intersection(List<Set<T>> elements) {
		throw new AssertionError();
	}

	/**
	 * Replaces JEI's set intersection of per-token search results with SearchIntersection.
	 */
	@Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
	private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> elements) {
		return SearchIntersection.intersect(elements);
	}

	/**
	 * Replaces distinct() with SearchDistinct, passing the search domain when the search exposes
	 * one, else null.
	 */
	@Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
	private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(Stream<IListElement<?>> results) {
		return SearchDistinct.sequential(results, this.elementSearch instanceof SearchDomainOwner domain
				? domain.jeirewired$searchDomain() : null);
	}

	/**
	 * Every sort drops both one-shot snapshots, passing the sorted one to SortedResultCache as a
	 * possible reuse.
	 */
	@Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
	private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
			Stream<IListElement<?>> source,
			Comparator<? super IListElement<?>> comparator
	) {
		// Assigns an id on demand if a sort runs before one has been set.
		if (this.jeirewired$filterId == 0L) {
			this.jeirewired$filterId = SortedResultCache.nextFilterId();
		}
		var initial = this.jeirewired$initialOrder;
		this.jeirewired$initialOrder = null;
		this.jeirewired$initialNativeOrder = null;
		if (JEIREWIRED_NATIVE_RANK_ORDER && comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
			// The stream is collected so NativeRankOrder can inspect it; a null result means the
			// order could not be derived natively.
			var collected = source.sequential().toList();
			var ordered = NativeRankOrder.order(collected);
			if (ordered != null) {
				return ordered.stream();
			}
			// The original stream was consumed by toList, so the collected list is re-streamed for
			// the comparator sort.
			source = collected.stream();
		}
		return SortedResultCache.sort(this.jeirewired$filterId, this.elementSearch, source, comparator, initial);
	}
}
