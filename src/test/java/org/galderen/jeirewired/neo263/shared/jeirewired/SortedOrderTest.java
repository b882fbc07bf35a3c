/*
 * Tests sorted-result reuse and rank ordering. With one filter id and the same ElementSearch,
 * SortedResultCache.sort orders a subset without calling the comparator again, but a new
 * ElementSearch makes it sort afresh. NativeRankOrder.order returns elements by their sorted
 * indexes, or null when those indexes clash. SortRankLookup.comparator ranks values by their
 * position in a configured list.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.junit.jupiter.api.Test;

class SortedOrderTest {
    private static ElementSearch search() {
        return new ElementSearch(new ElementPrefixParser(Fixtures.MANAGER, new IIngredientFilterConfig() { }));
    }

    private static List<IListElement<?>> reversed(List<IListElement<?>> elements) {
        List<IListElement<?>> copy = new ArrayList<>(elements);
        Collections.reverse(copy);
        return copy;
    }

    @Test
    void sortedOrderIsReusedForSubsetsOfTheSameSearchAndRankOrderFollowsSortedIndexes() {
        Fixtures.client();
        SortedResultCache.initialize();
        List<IListElement<?>> elements = Fixtures.elements(Fixtures.infos(600));
        AtomicInteger comparisons = new AtomicInteger();
        // Counts every call so that the test can tell reused order from a fresh sort.
        Comparator<IListElement<?>> newestFirst = (a, b) -> {
            comparisons.incrementAndGet();
            return Integer.compare(b.getCreatedIndex(), a.getCreatedIndex());
        };
        ElementSearch search = search();
        long filterId = SortedResultCache.nextFilterId();
        // Newest first is the reverse of creation order.
        assertEquals(reversed(elements), SortedResultCache.sort(filterId, search, elements.stream(), newestFirst).toList());

        List<IListElement<?>> even = elements.stream().filter(e -> e.getCreatedIndex() % 2 == 0).toList();
        comparisons.set(0);
        // The even subset under the same filter id and search gets its order without a single
        // comparison.
        assertEquals(reversed(even), SortedResultCache.sort(filterId, search, even.stream(), newestFirst).toList());
        assertEquals(0, comparisons.get());
        // A new ElementSearch with the same filter id does not reuse the stored order, so the
        // comparator runs.
        assertEquals(reversed(even), SortedResultCache.sort(filterId, search(), even.stream(), newestFirst).toList());
        assertTrue(comparisons.get() > 0);

        // Created index 0 gets sorted index 599 and index 599 gets 0, so ascending sorted index is
        // reverse creation order.
        elements.forEach(e -> e.setSortedIndex(599 - e.getCreatedIndex()));
        List<IListElement<?>> shuffled = new ArrayList<>(elements);
        Collections.shuffle(shuffled);
        // Whatever order the shuffle gives, the result follows the sorted indexes.
        assertEquals(reversed(elements), NativeRankOrder.order(shuffled));
        elements.get(0).setSortedIndex(0);
        // Element 0 now shares sorted index 0 with element 599, and with that clash the result is
        // null.
        assertNull(NativeRankOrder.order(shuffled));

        // The repeated b keeps its first rank, so b ranks before a, and the unlisted c sorts after
        // both.
        Comparator<String> configOrder = SortRankLookup.comparator(List.of("b", "a", "b"), Function.identity());
        assertEquals(List.of("b", "a", "c"), new ArrayList<>(List.of("c", "a", "b")).stream().sorted(configOrder).toList());
    }
}
