/*
 * Caches an ordering of a selected element collection produced by NativeRankOrder, keyed by the
 * identity of the domain array passed with it. A later call with the same array reuses the list
 * while its elements' sorted indexes still rise strictly; anything else drops the cache and
 * recomputes. Setting the system property jeirewired.disableEmptyOrderCache turns it off, and get
 * then returns null.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.NativeRankOrder;

public final class EmptySearchOrder {
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");

    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain,
            Collection<IListElement<?>> selected) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        // selected is not compared on reuse; only the domain array's identity and the indexes
        // decide.
        if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) {
            return sorted;
        }
        invalidate();
        // Collections of fewer than 256 or more than 65536 elements get null and leave nothing
        // cached.
        if (selected.size() < 256 || selected.size() > 65536) {
            return null;
        }

        List<IListElement<?>> nativelyOrdered = NativeRankOrder.order(new ArrayList<>(selected));
        if (nativelyOrdered != null) {
            domain = currentDomain;
            sorted = Collections.unmodifiableList(nativelyOrdered);
        }
        return sorted;
    }

    // The cached order is valid only while sorted indexes stay strictly increasing.
    private static boolean unchangedOrder(List<IListElement<?>> cached) {
        int previous = -1;
        for (IListElement<?> element : cached) {
            int rank = element.getSortedIndex();
            // Example: indexes 3, 7, 9 keep the cache; 3, 7, 7 or any index above 65535 drops it.
            if (rank <= previous || rank > 65535) {
                return false;
            }
            previous = rank;
        }
        return true;
    }

    public void invalidate() {
        domain = null;
        sorted = null;
    }
}
