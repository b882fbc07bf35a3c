/*
 * Builds the JEI search index over 9,000 synthetic elements and checks prefix searches,
 * intersection, distinct, the search result cache, tooltip tokens and reuse of a sorted order.
 * Index building happens in slices, so each index test drains the client tick queue until the
 * index reports built, failing after 20 seconds.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;
import mezz.jei.library.ingredients.IngredientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchJobTest {
    private static final IIngredientType<String> TEXT = () -> String.class;

    @BeforeAll
    static void register() {
        // Sets up the client, registers with QuantifiedAPI and initializes both result caches
        // once, before any test runs.
        Minecraft.getInstance();
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        SearchResultCache.initialize();
        SortedResultCache.initialize();
    }

    /** Element i is "stone" when i % 3 == 0, an "ingot" when i is even, and "shiny" when i % 5 == 0. */
    static List<IListElementInfo<?>> infos(int count) {
        List<IListElementInfo<?>> infos = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // For example, element 0 is "stone ingot", element 3 is "stone plank" and element 4 is
            // "wood ingot".
            String name = (i % 3 == 0 ? "stone " : "wood ") + (i % 2 == 0 ? "ingot" : "plank");
            // The element's created index is i, which later assertions rely on.
            infos.add(new ListElementInfo<>(new ListElement<>(new TypedIngredient<>(TEXT, "item" + i), i), name, "Minecraft",
                    ResourceLocation.fromNamespaceAndPath("minecraft", "item" + i), List.of(), List.of(FormattedText.of(i % 5 == 0 ? "§6Rare Shiny" : "Common"))));
        }
        return infos;
    }

    private static Set<IListElement<?>> search(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables, char prefix, String token) {
        // Gathers, into a set made by SearchIntersection, the results of every searchable with the
        // given prefix.
        Set<IListElement<?>> results = SearchIntersection.newResultSet();
        searchables.stream().filter(searchable -> searchable.getPrefixInfo().getPrefix() == prefix)
                .forEach(searchable -> searchable.getSearchResults(token, results::addAll));
        return results;
    }

    @Test
    void indexIsBuiltInTickSlicesThenAnswersIntersectsDeduplicatesAndCaches() throws InterruptedException {
        List<IListElementInfo<?>> infos = infos(9_000);
        ElementPrefixParser parser = new ElementPrefixParser(new IngredientManager(), new IIngredientFilterConfig() {
        });
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes = new ArrayList<>(parser.allPrefixInfos());
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = SearchIndexBuilder.build(prefixes, infos);
        assertEquals(prefixes.size(), searchables.size());
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables)) {
            assertTrue(System.nanoTime() < deadline, "index not built");
            // Index slices run only when this queue is drained, as client ticks would do.
            ClientTickSearchBuildQueue.drain();
            Thread.sleep(1);
        }

        // The empty-character prefix is the plain name search.
        Set<IListElement<?>> stone = search(searchables, '\0', "stone");
        Set<IListElement<?>> ingot = search(searchables, '\0', "ingot");
        // The multiples of 3 among 9,000 names give 3,000 stone elements.
        assertEquals(3_000, stone.size());
        // Every fifth element has Rare Shiny in its tooltip, so the $ search finds 9,000 / 5 =
        // 1,800.
        assertEquals(1_800, search(searchables, '$', "shiny").size());
        Set<IListElement<?>> both = SearchIntersection.intersect(List.of(stone, ingot));
        // Stone and ingot both hold when i is a multiple of 6, giving 9,000 / 6 = 1,500.
        assertEquals(1_500, both.size());
        assertTrue(both.stream().allMatch(element -> element.getCreatedIndex() % 6 == 0));
        // The 6,000 doubled stone elements come back as 3,000.
        assertEquals(3_000, SearchDistinct.sequential(Stream.concat(stone.stream(), stone.stream()), null).count());

        ElementPrefixParser.TokenInfo token = new ElementPrefixParser.TokenInfo("stone ingot", ElementPrefixParser.NO_PREFIX);
        // The cache is keyed by search id, the second number and the token.
        long searchId = SearchResultCache.nextSearchId();
        SearchResultCache.put(searchId, 1, token, both);
        // The cached set comes back as the same instance for the matching second key, and as null
        // for a different one.
        assertSame(both, SearchResultCache.get(searchId, 1, token));
        assertNull(SearchResultCache.get(searchId, 2, token));
        // The leading code is dropped and the words are lowercased, giving rare and shiny.
        assertEquals(Set.of("rare", "shiny"), TooltipSearchTokens.extract(List.of(FormattedText.of("§6Rare Shiny"))));
    }

    @Test
    void shardWithFallbackEntriesStillIndexesItsWorkerSafeInfos() throws Exception {
        List<IListElementInfo<?>> infos = infos(9_000);
        // Every 100th info is a subclass, which workers may not read, so each shard carries
        // fallback entries beside its worker-safe infos.
        for (int i = 0; i < infos.size(); i += 100) {
            String name = (i % 3 == 0 ? "stone " : "wood ") + (i % 2 == 0 ? "ingot" : "plank");
            infos.set(i, new ListElementInfo<>(new ListElement<>(new TypedIngredient<>(TEXT, "item" + i), i), name, "Minecraft",
                    ResourceLocation.fromNamespaceAndPath("minecraft", "item" + i), List.of(), List.of(FormattedText.of("Common"))) {
            });
        }
        ElementPrefixParser parser = new ElementPrefixParser(new IngredientManager(), new IIngredientFilterConfig() {
        });
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes = new ArrayList<>(parser.allPrefixInfos());
        // Built off the client thread, as a background start does, so the name prefix goes to workers.
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                CompletableFuture.supplyAsync(() -> SearchIndexBuilder.build(prefixes, infos)).get();
        // This is the same wait as in the first test, after building on a pool thread.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables)) {
            assertTrue(System.nanoTime() < deadline, "index not built");
            ClientTickSearchBuildQueue.drain();
            Thread.sleep(1);
        }

        // The 30 subclass infos at multiples of 300 have stone names too, and they still count
        // toward 3,000.
        assertEquals(3_000, search(searchables, '\0', "stone").size());
    }

    @Test
    void sortedOrderIsReusedForASubsetAndNativeRankOrderFollowsSortedIndexes() {
        List<IListElement<?>> elements = infos(1_000).stream().<IListElement<?>>map(IListElementInfo::getElement).collect(Collectors.toList());
        // Sorted indexes run backwards: created 0 gets 999, and created 999 gets 0.
        elements.forEach(element -> element.setSortedIndex(999 - element.getCreatedIndex()));
        AtomicInteger comparisons = new AtomicInteger();
        Comparator<IListElement<?>> bySortedIndex = (left, right) -> {
            comparisons.incrementAndGet();
            return Integer.compare(left.getSortedIndex(), right.getSortedIndex());
        };
        ElementSearch search = new ElementSearch(new ElementPrefixParser(new IngredientManager(), new IIngredientFilterConfig() {
        }));
        long filterId = SortedResultCache.nextFilterId();
        // Sorting once under the filter id stores the order in the cache.
        List<IListElement<?>> sorted = SortedResultCache.sort(filterId, search, elements.stream(), bySortedIndex).toList();
        // So the first sorted element is the one created last.
        assertEquals(999, sorted.get(0).getCreatedIndex());

        comparisons.set(0);
        List<IListElement<?>> subset = SortedResultCache.sort(filterId, search, elements.stream().filter(element -> element.getCreatedIndex() % 2 == 0), bySortedIndex).toList();
        // A subset under the same filter id is ordered from the cached result with no comparator
        // calls.
        assertEquals(0, comparisons.get());
        assertEquals(sorted.stream().filter(element -> element.getCreatedIndex() % 2 == 0).toList(), subset);

        // NativeRankOrder gives the same order from the sorted indexes alone.
        assertEquals(sorted, NativeRankOrder.order(elements));
        elements.get(1).setSortedIndex(elements.get(0).getSortedIndex());
        // Two elements sharing a sorted index make it return null.
        assertNull(NativeRankOrder.order(elements));
    }
}
