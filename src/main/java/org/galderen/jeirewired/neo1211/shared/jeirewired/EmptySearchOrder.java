/*
 * Caches the elements sorted by NativeRankOrder for one domain array, checked by identity, and
 * reuses that order while the same array is passed back. The order is also reused only while the
 * elements' sorted indexes still strictly increase and stay within 0xFFFF. Source sizes outside
 * 256 to 65536 are not sorted and yield null. The jeirewired.disableEmptyOrderCache system
 * property turns the cache off.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

/** Keeps an empty-query order only inside the list it naturally sorts. */
public final class EmptySearchOrder {
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");

    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain,
                                     Collection<IListElement<?>> source) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        if (this.domain == currentDomain && this.sorted != null
                && unchangedOrder(this.sorted)) {
            return this.sorted;
        }
        invalidate();
        if (source.size() < 256 || source.size() > 65536) {
            return null;
        }

        // When NativeRankOrder returns null, nothing is cached and null is returned.
        List<IListElement<?>> order = NativeRankOrder.order(new ArrayList<>(source));
        if (order != null) {
            this.domain = currentDomain;
            this.sorted = Collections.unmodifiableList(order);
        }
        return this.sorted;
    }

    private static boolean unchangedOrder(List<IListElement<?>> elements) {
        int previous = -1;
        for (IListElement<?> element : elements) {
            int rank = element.getSortedIndex();
            // Example: ranks 3, 7, 7 fail at the second 7 because it does not exceed the previous
            // rank.
            if (rank <= previous || rank > 0xFFFF) {
                return false;
            }
            previous = rank;
        }
        return true;
    }

    public void invalidate() {
        this.domain = null;
        this.sorted = null;
    }
}
