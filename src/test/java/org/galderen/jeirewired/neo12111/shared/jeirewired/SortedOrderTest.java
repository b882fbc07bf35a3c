/*
 * Tests that SortedResultCache orders a later subset from the order of an earlier sorted result
 * without calling the comparator, and that EmptySearchOrder gives the sorted order for the full
 * domain. All 600 elements carry a sortedIndex equal to their position in sorted, and the
 * comparator counts its calls so that reuse is visible.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.neo12111.JeiRewired;
import org.junit.jupiter.api.Test;

class SortedOrderTest {
    @Test
    void aLaterSearchReusesTheSortedOrderAndTheEmptySearchKeepsItsNativeOrder() {
        JeiRewired.initialize();
        List<IListElement<?>> sorted = new ArrayList<>();
        // Element i gets sortedIndex 599 - i and is inserted at the front, so sorted starts with
        // element 599 (sortedIndex 0) and ends with element 0 (sortedIndex 599).
        for (int i = 0; i < 600; i++) {
            ListElement<?> element = SearchJobTest.element(i);
            element.setSortedIndex(599 - i);
            sorted.add(0, element);
        }
        List<IListElement<?>> shuffled = new ArrayList<>(sorted);
        Collections.shuffle(shuffled, new Random(1));
        // Holds sorted positions 100 to 299 in order; its shuffled copy uses a second seed.
        List<IListElement<?>> subset = new ArrayList<>(sorted.subList(100, 300));
        List<IListElement<?>> shuffledSubset = new ArrayList<>(subset);
        Collections.shuffle(shuffledSubset, new Random(2));
        AtomicInteger compares = new AtomicInteger();
        Comparator<IListElement<?>> bySortIndex = (x, y) -> {
            compares.incrementAndGet();
            return Integer.compare(x.getSortedIndex(), y.getSortedIndex());
        };
        ElementSearch search = new ElementSearch(new ElementPrefixParser(null, new IIngredientFilterConfig() {
        }));
        // A new filter id keys this test's cached order.
        long filter = SortedResultCache.nextFilterId();

        // As IngredientFilterMixin sorts a search result.
        assertEquals(sorted, SortedResultCache.sort(filter, search, shuffled.stream(), bySortIndex, null).toList());
        compares.set(0);
        // Same filter and same comparator object: the subset comes back sorted with zero compares,
        // so the first sort's order is reused.
        assertEquals(subset, SortedResultCache.sort(filter, search, shuffledSubset.stream(), bySortIndex, null).toList());
        assertEquals(0, compares.get());
        // A method reference is a different comparator object, and compares happen again, so reuse
        // depends on the comparator instance.
        assertEquals(subset, SortedResultCache.sort(filter, search, shuffledSubset.stream(), bySortIndex::compare, null).toList());
        assertTrue(compares.get() > 0);

        // As IngredientFilterMixin answers an empty search with JEI's default sort.
        EmptySearchOrder empty = new EmptySearchOrder();
        IListElement<?>[] domain = shuffled.toArray(IListElement[]::new);
        // For the full domain the result is in sortedIndex order, and a second call returns the
        // same list object.
        List<IListElement<?>> order = empty.get(domain, shuffled);
        assertEquals(sorted, order);
        assertSame(order, empty.get(domain, shuffled));
        // A null domain, or a list that is not the full domain, gives null.
        assertNull(empty.get(null, shuffled));
        assertNull(empty.get(domain, shuffledSubset));
    }
}
