/*
 * Caches a rank-sorted copy of a list's elements, reused while the same domain array is passed and
 * the cached elements' sorted indexes still rise strictly. Returns null when the cache is off, the
 * domain is null, the source size is outside 256..65,536, or NativeRankOrder gives no order.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class EmptySearchOrder {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");
    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain, Collection<IListElement<?>> source) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        // Reuse needs the identical domain array, not an equal one.
        if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) return sorted;

        invalidate();
        if (source.size() < 256 || source.size() > 65_536) return null;
        List<IListElement<?>> order = NativeRankOrder.order(new ArrayList<>(source));
        if (order != null) {
            domain = currentDomain;
            sorted = Collections.unmodifiableList(order);
        }
        return sorted;
    }

    private static boolean unchangedOrder(List<IListElement<?>> elements) {
        int previous = -1;
        for (IListElement<?> element : elements) {
            int rank = element.getSortedIndex();
            // Example: ranks 2, 5, 9 pass; 2, 2 or any rank above 65,535 fails and forces a
            // rebuild.
            if (rank <= previous || rank > 0xFFFF) return false;
            previous = rank;
        }
        return true;
    }

    public void invalidate() {
        domain = null;
        sorted = null;
    }
}
