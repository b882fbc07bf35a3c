/*
 * Tests forge1211's ingredient search. The first test builds an index over 2100 elements, one
 * storage per prefix, where the tooltip storage is filled only as slices drain from the client
 * tick queue, and checks answers before and after that build. It then checks set intersection,
 * stream de-duplication by created index, the result cache keyed by search id, prefix index and
 * token, and tooltip token extraction. The second test checks that a sorted order is reused for a
 * subset under the same filter id, and checks the rank order built from sort indexes.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;

import org.galderen.jeirewired.forge1211.JeiRewired;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Ingredient search, sorted order reuse and native rank order of forge1211. */
class SearchJobsTest {
    /**
     * An ingredient type for plain strings; the recipe tests reuse it as their ingredient type.
     */
    static final IIngredientType<String> TEXT = () -> String.class;

    @BeforeAll
    static void start() {
        Minecraft.getInstance();
        JeiRewired.initialize();
    }

    /**
     * Each element's created index equals its list position, so elements.get(i) is the element
     * named "n<i>x".
     */
    static List<IListElement<?>> elements(int count) {
        List<IListElement<?>> elements = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            elements.add(new ListElement<>(new TypedIngredient<>(TEXT, "i" + i), i));
        }
        return elements;
    }

    /**
     * prefix is a position in the index list returned by the builder. Results are gathered into a
     * set, so duplicates across callbacks collapse.
     */
    static Set<IListElement<?>> search(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> index, int prefix, String token) {
        Set<IListElement<?>> found = new HashSet<>();
        index.get(prefix).getSearchResults(token, found::addAll);
        return found;
    }

    @Test
    @Timeout(30)
    void indexBuiltInTickSlicesAnswersQueriesThatAreIntersectedDeduplicatedAndCached() {
        List<IListElement<?>> elements = elements(2100);
        List<IListElementInfo<?>> infos = new ArrayList<>();
        for (IListElement<?> element : elements) {
            int i = element.getCreatedIndex();
            // Names "n<i>x" and tooltips "Tip T<i>z" make "n7x" and "t42z" match exactly one
            // element each, while shorter pieces such as "n1" match many.
            infos.add(new ListElementInfo<>(element, "n" + i + "x", "Mod", ResourceLocation.fromNamespaceAndPath("mod", "p" + i),
                    List.of(), List.of(FormattedText.of("Tip T" + i + "z"))));
        }
        ElementPrefixParser parser = new ElementPrefixParser(null, new mezz.jei.common.config.IIngredientFilterConfig() { });
        var prefixes = new ArrayList<>(parser.allPrefixInfos());
        // Entry 2 of the result holds the tooltip storage and entry 4 holds the name storage,
        // matching the prefixes from the parser.
        var index = SearchIndexBuilder.build(prefixes, infos, null);
        // Tooltip strings are read on the client tick in slices; queries are answered meanwhile.
        var tooltips = (DeferredSearchStorage<?>) index.get(2).getSearchStorage();
        // Right after build the tooltip index is not built yet.
        assertFalse(tooltips.hasBuiltIndex());
        // The query is already answered before the deferred build, and it finds element 42.
        assertEquals(Set.of(elements.get(42)), search(index, 2, "t42z"));
        // The loop allows at most 2000 drains about 1 ms apart and stops early once the build
        // completes; the 30 second timeout bounds the whole test.
        for (int tick = 0; tick < 2000 && !tooltips.hasBuiltIndex(); tick++) {
            ClientTickSearchBuildQueue.drain();
            LockSupport.parkNanos(1_000_000L);
        }
        assertTrue(tooltips.hasBuiltIndex());
        assertEquals(Set.of(elements.get(42)), search(index, 2, "t42z"));
        assertEquals(Set.of(elements.get(7)), search(index, 4, "n7x"));

        Set<IListElement<?>> tens = search(index, 4, "n1");
        // "n1" matches names such as n1x, n10x and n100x, and "0x" matches those ending in 0x, so
        // both sets contain n10x.
        Set<IListElement<?>> zeros = search(index, 4, "0x");
        Set<IListElement<?>> both = SearchIntersection.intersect(List.of(tens, zeros));
        // The intersection must equal a plain filter of one set by the other, whatever order the
        // helper uses.
        assertEquals(tens.stream().filter(zeros::contains).collect(Collectors.toSet()), new HashSet<>(both));
        // The array maps created index to element; the second element 3 is dropped and first-seen
        // order 3, 1 is kept.
        assertEquals(List.of(elements.get(3), elements.get(1)), SearchDistinct.sequential(
                Stream.of(elements.get(3), elements.get(1), elements.get(3)), elements.toArray(IListElement<?>[]::new)).toList());

        var token = new ElementPrefixParser.TokenInfo("n7x", ElementPrefixParser.NO_PREFIX);
        // Each call gives a fresh id, so entries from other searches cannot match.
        long searchId = SearchResultCache.nextSearchId();
        SearchResultCache.put(searchId, 0, token, both);
        assertSame(both, SearchResultCache.get(searchId, 0, token));
        // The same id and token at prefix index 1 miss, because the prefix index is part of the
        // key.
        assertNull(SearchResultCache.get(searchId, 1, token));
        // Tokens come out lowercased and the section-sign colour code is stripped: "Tip §aT42z"
        // gives "tip" and "t42z".
        assertEquals(Set.of("tip", "t42z"), TooltipSearchTokens.extract(List.of(FormattedText.of("Tip \u00a7aT42z"))));
    }

    @Test
    void sortedOrderIsReusedForSubsetsAndRankOrderFollowsSortIndexes() {
        List<IListElement<?>> elements = elements(600);
        // Sort indexes are reversed: element i gets 599 - i, so element 599 ranks first.
        elements.forEach(element -> element.setSortedIndex(599 - element.getCreatedIndex()));
        AtomicInteger compares = new AtomicInteger();
        // The comparator counts its calls, so reuse of the cached order can be shown as zero
        // comparisons.
        Comparator<IListElement<?>> byRank = (a, b) -> {
            compares.incrementAndGet();
            return Integer.compare(a.getSortedIndex(), b.getSortedIndex());
        };
        long filterId = SortedResultCache.nextFilterId();
        // This first sort under filterId does the comparisons and records the order.
        List<IListElement<?>> sorted = SortedResultCache.sort(filterId, null, elements.stream(), byRank).toList();
        assertEquals(elements.get(599), sorted.get(0));
        compares.set(0);
        List<IListElement<?>> subset = elements.subList(100, 300);
        // The subset is taken from the same elements and uses the same filter id, and it is
        // ordered from the recorded sort without a single comparison.
        List<IListElement<?>> reused = SortedResultCache.sort(filterId, null, subset.stream(), byRank).toList();
        assertEquals(0, compares.get());
        assertEquals(subset.stream().sorted(byRank).toList(), reused);

        // Elements 590 to 599 have sort indexes 9 down to 0, so their rank order equals the first
        // ten of the full sort.
        assertEquals(sorted.subList(0, 10), NativeRankOrder.order(new ArrayList<>(elements.subList(590, 600))));
        elements.get(0).setSortedIndex(0);
        // Element 0 now shares sort index 0 with element 599, and a tie between sort indexes makes
        // order return null.
        assertNull(NativeRankOrder.order(List.of(elements.get(0), elements.get(599))));
    }
}
