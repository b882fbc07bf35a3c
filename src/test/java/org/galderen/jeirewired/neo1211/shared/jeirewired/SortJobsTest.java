/*
 * Checks SortedResultCache and NativeRankOrder. A first sort under a filter id must match the
 * plain sort order. A later subset sorted under the same id must come out in that order without
 * calling the comparator once. NativeRankOrder must give the same subset order, and null once the
 * list holds an anonymous ListElement subclass.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;
import mezz.jei.gui.search.IElementSearch;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.Test;

class SortJobsTest {
    @Test
    void sortedOrderIsReusedForLaterSubsetsAndRankOrderNeedsNoComparisons() {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        SortedResultCache.initialize();
        List<IListElement<?>> all = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            IListElement<?> element = Fixtures.info(i, "iron ingot " + i).getElement();
            // Because 7 and 600 share no factor, i * 7 % 600 hits each index 0–599 exactly once in
            // a shuffled order; for example, i = 86 gives 2. Creation order and sort order
            // therefore differ.
            element.setSortedIndex(i * 7 % 600);
            all.add(element);
        }
        AtomicInteger comparisons = new AtomicInteger();
        // Counts every call so the test can show the second sort compares nothing.
        Comparator<IListElement<?>> bySortIndex = (left, right) -> {
            comparisons.incrementAndGet();
            return Integer.compare(left.getSortedIndex(), right.getSortedIndex());
        };
        IElementSearch search = new ElementSearch(new ElementPrefixParser(Fixtures.MANAGER, new IIngredientFilterConfig() { }));
        long filter = SortedResultCache.nextFilterId();
        List<IListElement<?>> sorted = all.stream().sorted(Comparator.comparingInt(IListElement::getSortedIndex)).toList();
        // The reference order uses an uncounted comparator, so only the cache's own sorting shows
        // up in the count.
        assertEquals(sorted, SortedResultCache.sort(filter, search, all.stream(), bySortIndex).toList());

        // This keeps every third element by creation index, in creation order, which differs from
        // the sorted order.
        List<IListElement<?>> subset = all.stream().filter(element -> element.getCreatedIndex() % 3 == 0).toList();
        List<IListElement<?>> subsetSorted = sorted.stream().filter(subset::contains).toList();
        comparisons.set(0);
        assertEquals(subsetSorted, SortedResultCache.sort(filter, search, subset.stream(), bySortIndex).toList());
        assertEquals(0, comparisons.get(), "the cached order is reused");
        assertEquals(subsetSorted, NativeRankOrder.order(subset));

        List<IListElement<?>> foreign = new ArrayList<>(subset);
        foreign.add(new ListElement<>(Fixtures.info(1000, "iron ingot").getTypedIngredient(), 1000) { });
        assertNull(NativeRankOrder.order(foreign), "only JEI's own list elements are ranked natively");
    }
}
