/*
 * Builds fake list elements whose ingredient is a plain String of type TEXT, registered with an
 * IngredientManager that uses the string as its uid. infos(n) makes element i named Item i, with
 * id mod:item i and tooltip "Glowing Stone" for every hundredth index or "Plain" otherwise, so
 * expected results can be computed straight from the infos with a predicate. The tests build the
 * search index through SearchIndexBuilder, let ClientTickSearchBuildQueue finish the deferred
 * tooltip index, then check intersection, de-duplication, the per-search and per-generation
 * caches, tooltip word splitting, and reuse of the sorted order. QuantifiedAPI registration and
 * the client instance are set up once before all tests.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.library.ingredients.IngredientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Search and sorted order of fabric2612: the ingredient search index, its queries, intersection,
 * de-duplication, result cache and tooltip tokens; sorted order reuse and native rank order.
 */
class SearchJobsTest {
    static final IIngredientType<String> TEXT = () -> String.class;
    /**
     * The uid and error text are both the string itself, so every "itemN" has its own uid.
     */
    static final IngredientManager MANAGER = new IngredientManager().register(TEXT, new IIngredientHelper<>() {
        @Override
        public Object getUid(String ingredient, UidContext context) {
            return ingredient;
        }

        @Override
        public String getErrorInfo(String ingredient) {
            return ingredient;
        }
    });

    @BeforeAll
    static void client() {
        // The shared client instance is created before any test reads it.
        Minecraft.getInstance();
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "test");
    }

    static List<IListElementInfo<?>> infos(int count) {
        List<IListElementInfo<?>> infos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The created index equals the loop index, which the glowing predicate later reads.
            ListElement<String> element = new ListElement<>(new TypedIngredient<>(TEXT, "item" + i), i);
            infos.add(new ListElementInfo<>(element, "Item" + i, "Mod", ResourceLocation.fromNamespaceAndPath("mod", "item" + i),
                    List.of(), List.of(FormattedText.of(i % 100 == 0 ? "Glowing Stone" : "Plain"))));
        }
        return infos;
    }

    static Set<IListElement<?>> query(PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable, String token) {
        // Results are collected into an identity set, and getSearchResults may pass them to the
        // consumer in several batches.
        Set<IListElement<?>> results = Collections.newSetFromMap(new IdentityHashMap<>());
        searchable.getSearchResults(token, results::addAll);
        return results;
    }

    static Set<IListElement<?>> expected(List<IListElementInfo<?>> infos, Predicate<IListElementInfo<?>> match) {
        return infos.stream().filter(match).map(IListElementInfo::getElement).collect(Collectors.toSet());
    }

    @Test
    void indexIsBuiltOverClientTicksAndAnswersEachPrefix() throws Exception {
        List<IListElementInfo<?>> infos = infos(2_100);
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes =
                List.copyOf(new ElementPrefixParser(MANAGER, new IIngredientFilterConfig() { }).allPrefixInfos());
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = SearchIndexBuilder.build(prefixes, infos, MANAGER);
        assertEquals(prefixes.size(), searchables.size());
        // Positions 2, 3 and 4 follow the parser's prefix order; only the tooltip one is checked
        // for its '$' prefix.
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> tooltips = searchables.get(2);
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> ids = searchables.get(3);
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> names = searchables.get(4);
        assertEquals('$', tooltips.getPrefixInfo().getPrefix());
        DeferredSearchStorage<?> tooltipStorage = (DeferredSearchStorage<?>) tooltips.getSearchStorage();
        Set<IListElement<?>> glowing = expected(infos, info -> info.getElement().getCreatedIndex() % 100 == 0);

        // Tooltip strings are read on the client thread, tick by tick; queries are answered meanwhile.
        assertFalse(tooltipStorage.hasBuiltIndex());
        // Before the index is built, the tooltip query already returns every one of the 21 glowing
        // elements.
        assertEquals(glowing, query(tooltips, "glow"));
        // Up to 5,000 rounds each drain the client-tick queue and sleep 1 ms, stopping as soon as
        // every searchable has its index; the next assert fails if the bound runs out first.
        for (int tick = 0; tick < 5_000 && !SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables); tick++) {
            ClientTickSearchBuildQueue.drain();
            Thread.sleep(1);
        }
        assertTrue(SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables));

        assertEquals(glowing, query(tooltips, "glow"));
        // The expected set is computed from each info's own first name, so it matches however
        // names are stored.
        assertEquals(expected(infos, info -> info.getNames().get(0).contains("item7")), query(names, "item7"));
        // Matching is by substring, so mod:item420 to mod:item429 and mod:item1420 to mod:item1429
        // are expected as well.
        assertEquals(expected(infos, info -> ((ListElementInfo<?>) info).getIdentifier().toString().contains("mod:item42")), query(ids, "mod:item42"));
        assertTrue(query(names, "nothing").isEmpty());
    }

    @Test
    void resultsAreIntersectedDeduplicatedAndCachedPerSearchAndGeneration() {
        List<IListElement<?>> elements = infos(6).stream().<IListElement<?>>map(IListElementInfo::getElement).toList();
        Set<IListElement<?>> first = Set.of(elements.get(0), elements.get(1), elements.get(2));
        Set<IListElement<?>> second = Set.of(elements.get(1), elements.get(2), elements.get(3));
        // {0, 1, 2} intersected with {1, 2, 3} gives {1, 2}; an empty list of sets gives an empty
        // result.
        assertEquals(Set.of(elements.get(1), elements.get(2)), SearchIntersection.intersect(List.of(first, second)));
        assertTrue(SearchIntersection.intersect(List.of()).isEmpty());
        Set<IListElement<?>> single = SearchIntersection.intersect(List.of(first));
        // first comes from Set.of and cannot be changed, so the single-set result must be a
        // separate set that can be written.
        single.remove(elements.get(0));
        assertEquals(3, first.size(), "the single-set result is written without touching the search's set");

        Stream<IListElement<?>> repeated = Stream.of(elements.get(3), elements.get(1), elements.get(3), elements.get(5), elements.get(1));
        // The sequence 3, 1, 3, 5, 1 keeps the first occurrence of each element, giving 3, 1, 5.
        assertEquals(List.of(elements.get(3), elements.get(1), elements.get(5)), SearchDistinct.sequential(repeated, null).toList());

        // The cache is initialized before search ids are handed out.
        SearchResultCache.initialize();
        long search = SearchResultCache.nextSearchId();
        ElementPrefixParser.TokenInfo token = new ElementPrefixParser.TokenInfo("item", ElementPrefixParser.NO_PREFIX);
        // Entries are keyed by search id, generation and token: changing the generation from 1 to
        // 2, or moving to a new search id, both miss.
        SearchResultCache.put(search, 1, token, first);
        assertSame(first, SearchResultCache.get(search, 1, token));
        assertNull(SearchResultCache.get(search, 2, token));
        assertNull(SearchResultCache.get(SearchResultCache.nextSearchId(), 1, token));
        ElementPrefixParser.TokenInfo shortToken = new ElementPrefixParser.TokenInfo("i", ElementPrefixParser.NO_PREFIX);
        SearchResultCache.put(search, 1, shortToken, first);
        // The one-letter token "i" is not kept, although "item" was.
        assertNull(SearchResultCache.get(search, 1, shortToken));

        RecentIngredientListCache lists = new RecentIngredientListCache();
        lists.put(1, TEXT, elements, "stone", List.of("stone"));
        // A list of 2,049 entries is put but never kept, while the one-entry list is.
        lists.put(1, TEXT, elements, "all", Collections.nCopies(2_049, "x"));
        assertEquals(List.of("stone"), lists.get(1, TEXT, elements, "stone"));
        assertNull(lists.get(1, TEXT, elements, "all"), "long lists are not kept");
        // Lists are keyed by generation, ingredient type, element list and query text.
        assertNull(lists.get(2, TEXT, elements, "stone"), "a new generation drops every list");
    }

    @Test
    void tooltipLinesSplitIntoLowercaseWordsWithoutFormatting() {
        // The section sign and its code letter are dropped, so "§aRed" gives "red". Splitting " a
        // b  " on single spaces leaves empty strings, which is why "" appears among the words.
        List<FormattedText> lines = List.of(FormattedText.of("Shiny \u00a7aRed Sword"), FormattedText.of(" a  b  "));
        Set<String> words = Set.of("shiny", "red", "sword", "", "a", "b");
        assertEquals(words, TooltipSearchTokens.extract(lines));
        // Inside a batch, repeated extracts give the same words as outside it; try-with-resources
        // closes the batch.
        try (TooltipSearchTokens.Batch batch = TooltipSearchTokens.beginBatch()) {
            assertEquals(words, TooltipSearchTokens.extract(lines));
            assertEquals(words, TooltipSearchTokens.extract(lines));
        }
    }

    @Test
    void sortedOrderIsReusedForSubsetsAndNativeRanksOrderDirectly() {
        // The 600 elements are reversed and then numbered by position, so the list is in ascending
        // sorted-index order.
        List<IListElement<?>> elements = new ArrayList<>(infos(600).stream().<IListElement<?>>map(IListElementInfo::getElement).toList());
        Collections.reverse(elements);
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).setSortedIndex(i);
        }
        AtomicInteger comparisons = new AtomicInteger();
        // The comparator counts its calls, so a later sort can prove it made no comparisons.
        Comparator<IListElement<?>> bySortIndex = (left, right) -> {
            comparisons.incrementAndGet();
            return Integer.compare(left.getSortedIndex(), right.getSortedIndex());
        };
        SortedResultCache.initialize();
        long filter = SortedResultCache.nextFilterId();
        List<IListElement<?>> shuffled = new ArrayList<>(elements);
        // A fixed seed of 7 makes the shuffle the same on every run.
        Collections.shuffle(shuffled, new java.util.Random(7));
        // The first sort under this filter id stores the resulting order for later reuse.
        assertEquals(elements, SortedResultCache.sort(filter, null, shuffled.stream(), bySortIndex).toList());

        comparisons.set(0);
        // The subset is 550 of the 600 shuffled elements, sorted again under the same filter id.
        List<IListElement<?>> subset = shuffled.subList(0, 550);
        List<IListElement<?>> expected = subset.stream().sorted(Comparator.comparingInt(IListElement::getSortedIndex)).toList();
        assertEquals(expected, SortedResultCache.sort(filter, null, subset.stream(), bySortIndex).toList());
        assertEquals(0, comparisons.get(), "a subset of the stored order is not compared again");

        // Ordering directly by each element's sorted index gives the same result as the
        // comparator.
        assertEquals(expected, NativeRankOrder.order(subset));
        EmptySearchOrder emptySearch = new EmptySearchOrder();
        IListElement<?>[] domain = elements.toArray(IListElement<?>[]::new);
        // The domain holds all 600 elements in sorted order, and the second call returns the same
        // list instance.
        List<IListElement<?>> order = emptySearch.get(domain, shuffled);
        assertEquals(elements, order);
        assertSame(order, emptySearch.get(domain, shuffled));
        // An empty domain and 255 elements give null.
        assertNull(emptySearch.get(new IListElement<?>[0], subset.subList(0, 255)), "small lists have no kept order");
        // Only a list whose sorted indexes ascend counts as initially ordered.
        assertTrue(NativeRankOrder.initiallyOrdered(elements));
        assertFalse(NativeRankOrder.initiallyOrdered(shuffled));
        List<IListElement<?>> clash = List.of(elements.get(0), elements.get(1));
        // This changes the shared element itself, leaving indexes 0 and 0 for the two elements.
        clash.get(1).setSortedIndex(0);
        assertNull(NativeRankOrder.order(clash), "two elements of one rank have no native order");
    }
}
