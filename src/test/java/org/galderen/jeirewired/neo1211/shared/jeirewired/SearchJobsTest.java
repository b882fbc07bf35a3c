/*
 * Exercises the search pipeline end to end. SearchIndexBuilder builds indexes for 2,100 generated
 * list entries, and the test drives the build to completion by draining the client-tick build
 * queue. Token queries are then checked against a brute-force substring scan. SearchIntersection
 * and SearchDistinct are checked on those results, along with the per-search result cache and
 * tooltip word extraction. Result sets are identity-based, so set equality compares element
 * instances.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.Test;

class SearchJobsTest {
    /**
     * Membership is by reference, so two distinct elements never collapse into one even if their
     * equals says they match.
     */
    private static Set<IListElement<?>> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> search(PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable, String token) {
        Set<IListElement<?>> found = identitySet();
        // The results reach a consumer, and addAll gathers whatever it receives into one set.
        searchable.getSearchResults(token, found::addAll);
        return found;
    }

    /**
     * This is the reference answer: an element is expected when its first name contains the token
     * as a plain substring. For example, "ingot" picks every even index, because those names read
     * "iron ingot <i>".
     */
    private static Set<IListElement<?>> expected(List<IListElementInfo<?>> infos, String token) {
        return infos.stream().filter(info -> info.getNames().get(0).contains(token)).map(IListElementInfo::getElement)
                .collect(Collectors.toCollection(SearchJobsTest::identitySet));
    }

    @Test
    void indexBuiltInTickSlicesAnswersQueriesAndIntersects() throws InterruptedException {
        Minecraft.getInstance();
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        ElementPrefixParser parser = new ElementPrefixParser(Fixtures.MANAGER, new IIngredientFilterConfig() { });
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes = new ArrayList<>(parser.allPrefixInfos());
        List<IListElementInfo<?>> infos = new ArrayList<>();
        // Even indexes are named "iron ingot i" and odd ones "gold nugget i", so exactly 1,050 of
        // the 2,100 names contain "ingot".
        for (int i = 0; i < 2100; i++) {
            infos.add(Fixtures.info(i, (i % 2 == 0 ? "iron ingot " : "gold nugget ") + i));
        }
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = SearchIndexBuilder.build(prefixes, infos, Fixtures.MANAGER);
        // 20,000,000,000 ns puts a 20-second limit on the sliced build.
        long deadline = System.nanoTime() + 20_000_000_000L;
        // The build proceeds in slices run by draining the queue; the 1 ms sleep keeps the loop
        // from spinning while slices are pending.
        while (!SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables)) {
            assertTrue(System.nanoTime() < deadline, "index never finished");
            ClientTickSearchBuildQueue.drain();
            Thread.sleep(1);
        }
        // searchables is parallel to prefixes, so the unprefixed index sits at the same position
        // as NO_PREFIX in the prefix list.
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> names = searchables.get(prefixes.indexOf(ElementPrefixParser.NO_PREFIX));
        Set<IListElement<?>> ingots = search(names, "ingot");
        Set<IListElement<?>> elevens = search(names, "11");
        assertEquals(expected(infos, "ingot"), ingots);
        assertEquals(expected(infos, "nugget 7"), search(names, "nugget 7"));
        // The prefixed token is parsed first; its prefix info picks the searchable, which is
        // queried with the token alone. Names containing " 20" are those whose number starts with
        // 20: 20, 200–209 and 2000–2099, 111 elements.
        ElementPrefixParser.TokenInfo id = parser.parseToken("&item_20").orElseThrow();
        assertEquals(expected(infos, " 20"), search(searchables.get(prefixes.indexOf(id.prefixInfo())), id.token()));

        // ingots holds the even indexes and elevens the numbers containing 11, so the intersection
        // is even numbers such as 110, 112 or 114. The reference is a plain filter of one set by
        // the other.
        Set<IListElement<?>> both = SearchIntersection.intersect(List.of(ingots, elevens));
        assertEquals(ingots.stream().filter(elevens::contains).collect(Collectors.toCollection(SearchJobsTest::identitySet)), both);
        // With a single input set, clearing the returned set must leave ingots at 1,050, so the
        // result is not the input set itself.
        Set<IListElement<?>> alone = SearchIntersection.intersect(List.of(ingots));
        alone.clear();
        assertEquals(1050, ingots.size(), "a single result set is copied before it is changed");
        // Streaming the same set twice yields each element twice; the distinct count must still
        // equal both.size().
        assertEquals(both.size(), SearchDistinct.sequential(Stream.of(both, both).flatMap(Set::stream), null).count());
    }

    @Test
    void searchResultCacheKeepsResultsPerSearchGenerationAndToken() {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        // The cache is initialised before nextSearchId is asked for. Lookups match on search id,
        // generation number and token together, so the same search and token under generation 2
        // misses.
        SearchResultCache.initialize();
        long search = SearchResultCache.nextSearchId();
        ElementPrefixParser.TokenInfo iron = new ElementPrefixParser.TokenInfo("iron", ElementPrefixParser.NO_PREFIX);
        Set<IListElement<?>> results = Set.of(Fixtures.info(1, "iron ingot").getElement());
        SearchResultCache.put(search, 1, iron, results);
        // assertSame shows the cache returns the stored set instance itself.
        assertSame(results, SearchResultCache.get(search, 1, iron));
        assertNull(SearchResultCache.get(search, 2, iron), "a new generation misses");
        ElementPrefixParser.TokenInfo single = new ElementPrefixParser.TokenInfo("i", ElementPrefixParser.NO_PREFIX);
        SearchResultCache.put(search, 1, single, results);
        assertNull(SearchResultCache.get(search, 1, single), "one-letter tokens are never cached");
    }

    @Test
    void tooltipTokensAreLowerCaseWordsWithoutFormatting() {
        // The first line carries a formatting prefix and capitals; the second has a doubled and a
        // trailing space. The expected words are lower-cased, with no trace of the prefix.
        List<FormattedText> tooltip = List.of(FormattedText.of("\u00A7aIron Ingot"), FormattedText.of("Smelted  ore "));
        // The same extraction runs inside a batch and again after the batch is closed. Both runs
        // must give the same set, so batching must not change the result.
        try (TooltipSearchTokens.Batch batch = TooltipSearchTokens.beginBatch()) {
            assertEquals(Set.of("iron", "ingot", "smelted", "", "ore"), TooltipSearchTokens.extract(tooltip));
        }
        assertEquals(Set.of("iron", "ingot", "smelted", "", "ore"), TooltipSearchTokens.extract(tooltip));
    }
}
