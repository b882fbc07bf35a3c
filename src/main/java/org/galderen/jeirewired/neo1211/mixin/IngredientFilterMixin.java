/*
 * Hooks JEI's ingredient filter so the empty-search list, sorted search results and per-type
 * filtered lists come from precomputed or cached orders instead of being rebuilt each time. During
 * construction, each updateHiddenState call goes through a capture step that counts elements and,
 * when allowed, records the visible ones. When construction ends, that list becomes either a
 * native-order copy or a sorted snapshot, and the first empty query that matches uses it up.
 * Sort-order, ingredient and visibility changes drop these one-shot orders and bump a generation
 * counter used by the per-type list cache, while the intersection, de-duplication and sorting
 * steps inside the uncached search are handed to shared helpers.
 */
package org.galderen.jeirewired.neo1211.mixin;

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

import org.galderen.jeirewired.neo1211.shared.jeirewired.EmptySearchOrder;
import org.galderen.jeirewired.neo1211.shared.jeirewired.NativeRankOrder;
import org.galderen.jeirewired.neo1211.shared.jeirewired.RecentIngredientListCache;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDistinct;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDomainOwner;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchIntersection;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchWarmup;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SortedResultCache;
import org.galderen.jeirewired.neo1211.shared.jeirewired.TypedIngredientFilter;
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
	 * true turns off every native-rank shortcut below, leaving only the snapshot and
	 * comparator-sort paths.
	 */
	@Unique
	private static final boolean JEIREWIRED_NATIVE_RANK_ORDER = !Boolean.getBoolean("jeirewired.disableNativeRankOrder");
	/**
	 * Ordering for the empty query, fetched with the search domain and all ingredients;
	 * invalidated when ingredients are added or removed or sort indexes go dirty.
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
	 * Identifies this filter to SortedResultCache; renewed when sort indexes go dirty, and
	 * assigned lazily if a search sorts while it is still 0.
	 */
	@Unique
	private long jeirewired$filterId;

	/**
	 * One-shot sorted snapshot of the initially visible elements, built only when native rank
	 * order is off or the captured list is not already in native order.
	 */
	@Unique
	private SortedResultCache.Snapshot jeirewired$initialOrder;

	/**
	 * One-shot immutable copy of the initially visible elements, kept only when they are already
	 * in native rank order and the uid domain was complete.
	 */
	@Unique
	private List<IListElement<?>> jeirewired$initialNativeOrder;

	/**
	 * Passed to every cache get and put; each invalidation increments it and then hands the new
	 * value to the cache's invalidate.
	 */
	@Unique
	private long jeirewired$recentIngredientGeneration;

	@Unique
	private final RecentIngredientListCache jeirewired$recentIngredientLists = new RecentIngredientListCache();

	/**
	 * Counts updateHiddenState calls during construction, one per element passed through the
	 * redirect.
	 */
	@Unique
	private int jeirewired$initialElementCount;

	/**
	 * True when that count equals the ingredient total taken at the first call; both one-shot
	 * orders are used only then.
	 */
	@Unique
	private boolean jeirewired$initialUidDomainComplete;

	/**
	 * Set at constructor return so markSortIndexesDirty calls made during construction leave the
	 * caches alone.
	 */
	@Unique
	private boolean jeirewired$initialized;

	/**
	 * Decided once, on the first capture call, together with the capacity below.
	 */
	@Unique
	private boolean jeirewired$captureVisibility;

	@Unique
	private boolean jeirewired$visibilityCaptureChecked;

	@Unique
	private int jeirewired$initialVisibilityCapacity;

	/**
	 * Visible elements in the order updateHiddenState saw them; set to null after construction.
	 */
	@Unique
	private ArrayList<IListElement<?>> jeirewired$initiallyVisible;

	/**
	 * Timing fields, written only while diagnostics are enabled.
	 */
	@Unique
	private long jeirewired$filterInitStarted;

	@Unique
	private long jeirewired$hiddenStateNanos;

	@Shadow
	private boolean updateHiddenState(IListElement<?> elementInfo) {
		throw new AssertionError();
	}

	@Shadow
	public abstract List<IElement<?>> getElements();

	@Shadow
	private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) {
		throw new AssertionError();
	}

	/**
	 * Serves the empty query without searching, trying three sources in order: the native-order
	 * copy, then the sorted snapshot if its search and comparator are the same instances as now,
	 * then EmptySearchOrder under the sort-index comparator. Setting a return value cancels the
	 * original method; if EmptySearchOrder returns null or no case applies, the original search
	 * runs.
	 */
	@Inject(method = "getIngredientListUncached", at = @At("HEAD"), cancellable = true)
	private void jeirewired$reuseInitialVisibleList(String filterText, CallbackInfoReturnable<Stream<ITypedIngredient<?>>> cir) {
		SortedResultCache.Snapshot initial = jeirewired$initialOrder;
		if (filterText.isEmpty()
			&& jeirewired$initialNativeOrder != null
			&& jeirewired$initialUidDomainComplete) {
			List<IListElement<?>> ordered = jeirewired$initialNativeOrder;
			// Consumed on use, so a later empty query falls through to the snapshot or
			// EmptySearchOrder cases.
			jeirewired$initialNativeOrder = null;
			cir.setReturnValue(ordered.stream().map(IListElement::getTypedIngredient));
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
		if (filterText.isEmpty()
			&& JEIREWIRED_NATIVE_RANK_ORDER
			&& ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()
			&& elementSearch instanceof SearchDomainOwner owner) {
			List<IListElement<?>> order = jeirewired$emptyOrder.get(
				owner.jeirewired$searchDomain(),
				elementSearch.getAllIngredients());
			if (order != null) {
				// Filtered by current visibility because the order was requested over
				// getAllIngredients.
				cir.setReturnValue(order.stream()
					.filter(IListElement::isVisible)
					.map(IListElement::getTypedIngredient));
			}
		}
	}

	/**
	 * Any cache invalidation drops both one-shot orders.
	 */
	@Inject(method = "invalidateCache", at = @At("HEAD"))
	private void jeirewired$clearInitialList(CallbackInfo ci) {
		jeirewired$initialOrder = null;
		jeirewired$initialNativeOrder = null;
	}

	@Inject(method = { "onIngredientsAdded", "onIngredientsRemoved" }, at = @At("HEAD"))
	private void jeirewired$invalidateIngredientOrder(CallbackInfo ci) {
		jeirewired$emptyOrder.invalidate();
		jeirewired$invalidateRecentIngredientLists();
	}

	/**
	 * Replaces getFilteredIngredients entirely. With caching disabled, TypedIngredientFilter
	 * selects directly. Otherwise the lookup key is the generation, type, current element list and
	 * filter text; on a miss the selection is computed, stored under the same key and returned.
	 */
	@Inject(method = "getFilteredIngredients", at = @At("HEAD"), cancellable = true)
	private <T> void jeirewired$filterIngredientType(IIngredientType<T> ingredientType, CallbackInfoReturnable<List<T>> cir) {
		List<IElement<?>> elements = this.getElements();
		if (!SearchDiagnostics.cacheEnabled()) {
			cir.setReturnValue(TypedIngredientFilter.select(elements, ingredientType));
			return;
		}

		String filterText = filterTextSource.getFilterText();
		List<?> cached = jeirewired$recentIngredientLists.get(
			jeirewired$recentIngredientGeneration,
			ingredientType,
			elements,
			filterText);
		if (cached != null) {
			SearchDiagnostics.finalListCacheHit();
			SearchDiagnostics.cacheHit();
			// Unchecked cast; it relies on the list having been stored under the same
			// ingredientType.
			cir.setReturnValue((List<T>) cached);
			return;
		}

		SearchDiagnostics.finalListCacheMiss();
		List<T> results = TypedIngredientFilter.select(elements, ingredientType);
		jeirewired$recentIngredientLists.put(
			jeirewired$recentIngredientGeneration,
			ingredientType,
			elements,
			filterText,
			results);
		SearchDiagnostics.finalListCacheStore();
		cir.setReturnValue(results);
	}

	@Unique
	private void jeirewired$invalidateRecentIngredientLists() {
		// Incremented first so invalidate receives the new generation.
		jeirewired$recentIngredientGeneration++;
		jeirewired$recentIngredientLists.invalidate(jeirewired$recentIngredientGeneration);
	}

	/**
	 * With require = 0, any of these methods may be missing from the target without failing; each
	 * one present clears cached per-type lists before it runs.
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
	private void jeirewired$invalidateRecentResultsAfterFilterStateChange(CallbackInfo ci) {
		jeirewired$invalidateRecentIngredientLists();
	}

	/**
	 * Wraps each constructor call to updateHiddenState: counts the element, times it when
	 * profiling, and on the first call decides whether visibility is captured. isVisible is read
	 * after the real call, so the recorded list reflects the updated hidden state.
	 */
	@Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;updateHiddenState(Lmezz/jei/gui/ingredients/IListElement;)Z"))
	private boolean jeirewired$captureInitialVisibility(IngredientFilter instance, IListElement<?> elementInfo) {
		jeirewired$initialElementCount++;
		boolean profile = SearchDiagnostics.enabled();
		// Init timing starts at the first element rather than at the start of the constructor.
		if (profile && jeirewired$filterInitStarted == 0L) {
			jeirewired$filterInitStarted = System.nanoTime();
		}
		long started = profile ? System.nanoTime() : 0L;
		boolean changed = this.updateHiddenState(elementInfo);
		if (started != 0L) {
			jeirewired$hiddenStateNanos += System.nanoTime() - started;
		}
		if (!jeirewired$visibilityCaptureChecked) {
			jeirewired$visibilityCaptureChecked = true;
			// Pre-sizes the capture list; the same total later decides completeness, for example
			// 500 calls against 500 ingredients counts as complete.
			jeirewired$initialVisibilityCapacity = elementSearch.getAllIngredients().size();
			jeirewired$captureVisibility = SortedResultCache.canCaptureInitialVisibility(jeirewired$initialVisibilityCapacity)
				&& ingredientComparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator();
			if (jeirewired$captureVisibility) {
				jeirewired$initiallyVisible = new ArrayList<>(jeirewired$initialVisibilityCapacity);
			}
		}
		if (jeirewired$captureVisibility && elementInfo.isVisible()) {
			jeirewired$initiallyVisible.add(elementInfo);
		}
		return changed;
	}

	/**
	 * At constructor return, assigns a fresh filter id, marks initialization, records domain
	 * completeness, schedules a warm-up search and converts the captured list into one one-shot
	 * order.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void jeirewired$prewarmInitialListOrder(CallbackInfo ci) {
		jeirewired$filterId = SortedResultCache.nextFilterId();
		jeirewired$initialized = true;
		jeirewired$initialUidDomainComplete = jeirewired$initialElementCount == jeirewired$initialVisibilityCapacity;
		boolean profile = SearchDiagnostics.enabled();
		SearchWarmup.filterCreated(() -> {
			long warmStarted = profile ? System.nanoTime() : 0L;
			// Runs a throwaway search with a fixed query when SearchWarmup invokes the callback;
			// the results are discarded and only the time is reported.
			this.getIngredientListUncached("stone ingot").forEach(ingredient -> {
			});
			if (warmStarted != 0L) {
				SearchDiagnostics.initialWarmSearch("stone ingot", System.nanoTime() - warmStarted);
			}
		});
		ArrayList<IListElement<?>> initiallyVisible = jeirewired$initiallyVisible;
		long prewarmNanos = 0L;
		if (initiallyVisible != null) {
			long prewarmStarted = profile ? System.nanoTime() : 0L;
			// Prepares a snapshot unless native rank is enabled and the list is already natively
			// ordered. In that case the list is copied only if the domain is complete; otherwise
			// neither order is kept and empty queries fall through to the later cases.
			if (!JEIREWIRED_NATIVE_RANK_ORDER || !NativeRankOrder.initiallyOrdered(initiallyVisible)) {
				jeirewired$initialOrder = SortedResultCache.prepareInitialVisible(
					jeirewired$filterId,
					elementSearch,
					initiallyVisible,
					ingredientComparator,
					IngredientSorterAccessor.jeirewired$getSortIndexComparator());
			} else if (jeirewired$initialUidDomainComplete) {
				jeirewired$initialNativeOrder = List.copyOf(initiallyVisible);
			}
			if (profile) {
				prewarmNanos = System.nanoTime() - prewarmStarted;
			}
			// Released once converted; the local still holds it for the size reported below.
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
	 * Does nothing during construction; afterwards renews the filter id and drops every cached
	 * order and per-type list, all of which were built against the old sort indexes.
	 */
	@Inject(method = "markSortIndexesDirty", at = @At("HEAD"))
	private void jeirewired$invalidateChangedSortOrder(CallbackInfo ci) {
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
	 * Replaces the intersection step inside getSearchResults with SearchIntersection.intersect.
	 */
	@Redirect(method = "getSearchResults", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/ingredients/IngredientFilter;intersection(Ljava/util/List;)Ljava/util/Set;"))
	private Set<IListElement<?>> jeirewired$searchIntersection(List<Set<IListElement<?>>> searchResults) {
		return SearchIntersection.intersect(searchResults);
	}

	/**
	 * Replaces Stream.distinct with SearchDistinct.sequential, passing the search domain when the
	 * search exposes one and null otherwise.
	 */
	@Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
	private Stream<IListElement<?>> jeirewired$deduplicateSearchResults(Stream<IListElement<?>> candidates) {
		return SearchDistinct.sequential(
			candidates,
			elementSearch instanceof SearchDomainOwner owner ? owner.jeirewired$searchDomain() : null);
	}

	/**
	 * Replaces the sort in getIngredientListUncached and uses up both one-shot orders, passing the
	 * snapshot on to SortedResultCache.sort. Under native rank with the sort-index comparator, the
	 * candidates are collected once for NativeRankOrder. If it returns null, that same list is
	 * streamed to the cache sort, because the original stream is already consumed.
	 */
	@Redirect(method = "getIngredientListUncached", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;sorted(Ljava/util/Comparator;)Ljava/util/stream/Stream;"))
	private Stream<IListElement<?>> jeirewired$reuseSortedSearchResults(
		Stream<IListElement<?>> candidates,
		Comparator<? super IListElement<?>> comparator) {
		// Covers a search that sorts before the constructor's return hook has assigned an id.
		if (jeirewired$filterId == 0L) {
			jeirewired$filterId = SortedResultCache.nextFilterId();
		}
		SortedResultCache.Snapshot initial = jeirewired$initialOrder;
		jeirewired$initialOrder = null;
		jeirewired$initialNativeOrder = null;
		if (JEIREWIRED_NATIVE_RANK_ORDER
			&& comparator == IngredientSorterAccessor.jeirewired$getSortIndexComparator()) {
			List<IListElement<?>> current = candidates.sequential().toList();
			List<IListElement<?>> ordered = NativeRankOrder.order(current);
			if (ordered != null) {
				return ordered.stream();
			}
			candidates = current.stream();
		}
		return SortedResultCache.sort(jeirewired$filterId, elementSearch, candidates, comparator, initial);
	}
}
