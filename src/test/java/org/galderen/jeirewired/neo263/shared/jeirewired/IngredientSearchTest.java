/*
 * Runs the neo263 search path on 2100 fixture infos. It builds one searchable per JEI prefix,
 * pumps the client tick queue until the indexes are built, and then checks token lookups. It also
 * checks the intersection and deduplication of result sets, the per-search result cache, and the
 * splitting of tooltip text into words. The searchables returned by SearchIndexBuilder.build line
 * up by position with PREFIXES, and search relies on that pairing.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;
import org.junit.jupiter.api.Test;

class IngredientSearchTest {
    /**
     * The empty anonymous config takes every interface default.
     */
    private static final ElementPrefixParser PARSER = new ElementPrefixParser(Fixtures.MANAGER, new IIngredientFilterConfig() { });
    /**
     * Held as a list so that position i can be paired with searchable i.
     */
    private static final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> PREFIXES = new ArrayList<>(PARSER.allPrefixInfos());

    /**
     * Unions the results of every searchable whose prefix char matches; the test passes '\0' for
     * the plain name search and '$' for tooltips.
     */
    private static Set<IListElement<?>> search(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables,
                                               char prefix, String token) {
        Set<IListElement<?>> results = new HashSet<>();
        for (int i = 0; i < PREFIXES.size(); i++) {
            if (PREFIXES.get(i).getPrefix() == prefix) {
                // The consumer may be called with several batches, so each batch is added into the
                // one shared set.
                searchables.get(i).getSearchResults(token, results::addAll);
            }
        }
        return results;
    }

    @Test
    void indexBuiltInTickSlicesAnswersQueriesThatAreIntersectedDeduplicatedAndCached() throws InterruptedException {
        Minecraft minecraft = Fixtures.client();
        List<IListElementInfo<?>> infos = Fixtures.infos(2100);
        var searchables = SearchIndexBuilder.build(PREFIXES, infos, Fixtures.MANAGER);
        // A ten-second limit makes a stalled build fail the assertion below instead of hanging the
        // test.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables) && System.nanoTime() < deadline) {
            // Each round runs the queued build slices and then any tasks scheduled on the client,
            // as a game tick would.
            ClientTickSearchBuildQueue.drain();
            minecraft.runAllTasks();
            Thread.sleep(1);
        }
        assertTrue(SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables));

        Set<IListElement<?>> item20 = search(searchables, '\0', "item 20");
        Set<IListElement<?>> odd = search(searchables, '$', "odd");
        // Among item 0 to item 2099, "item 20" matches item 20, item 200 to 209 and item 2000 to
        // 2099: 1 + 10 + 100 = 111.
        assertEquals(1 + 10 + 100, item20.size());
        // Half of the 2100 infos carry the odd tooltip.
        assertEquals(1050, odd.size());
        Set<IListElement<?>> both = SearchIntersection.intersect(List.of(item20, odd));
        // The odd names among the 111 are five of 200 to 209 and fifty of 2000 to 2099, so 55
        // remain.
        assertEquals(5 + 50, both.size());
        assertTrue(odd.containsAll(both) && item20.containsAll(both));

        List<IListElement<?>> distinct = SearchDistinct.sequential(Stream.concat(item20.stream(), odd.stream()),
                IndexedSearchSnapshot.domain(Fixtures.elements(infos))).toList();
        // 111 + 1050 - 55 = 1106, with each element appearing only once.
        assertEquals(111 + 1050 - 55, distinct.size());
        assertEquals(distinct.size(), new HashSet<>(distinct).size());

        // The cache is initialised before a search id is taken, and each search id scopes its own
        // entries.
        SearchResultCache.initialize();
        long searchId = SearchResultCache.nextSearchId();
        ElementPrefixParser.TokenInfo token = PARSER.parseToken("item 20").orElseThrow();
        SearchResultCache.put(searchId, 0, token, item20);
        assertSame(item20, SearchResultCache.get(searchId, 0, token));
        // The same token at position 1 is a different key, so nothing is found there.
        assertNull(SearchResultCache.get(searchId, 1, token));
        ElementPrefixParser.TokenInfo oneChar = PARSER.parseToken("i").orElseThrow();
        SearchResultCache.put(searchId, 0, oneChar, item20);
        // A put for the one-character token "i" leaves nothing to read back.
        assertNull(SearchResultCache.get(searchId, 0, oneChar));

        // The tooltip line is split into lowercase words.
        assertEquals(Set.of("fire", "resistance"), TooltipSearchTokens.extract(List.of(FormattedText.of("Fire Resistance"))));
    }
}
