/*
 * Caches an ordering of the searched elements, produced by NativeRankOrder, for one domain array.
 * The cache is reused only while the caller passes the very same array and the cached list's
 * sorted indices still rise strictly. Any miss clears the cache; null means no cached order is
 * available.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class EmptySearchOrder {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");
    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain, Collection<IListElement<?>> searched) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        // Domain reuse is by reference, so an equal but newly built array counts as a change.
        if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) {
            return sorted;
        }
        invalidate();
        // Only result sets of 256 to 65,536 elements are ordered; outside that range the cache
        // stays empty.
        if (searched.size() >= 256 && searched.size() <= 65_536) {
            List<IListElement<?>> ordered = NativeRankOrder.order(new ArrayList<>(searched));
            if (ordered != null) {
                domain = currentDomain;
                sorted = Collections.unmodifiableList(ordered);
            }
            // If ordering returned null, sorted is still null from invalidate(), so null is
            // returned.
            return sorted;
        }
        return null;
    }

    private static boolean unchangedOrder(List<IListElement<?>> elements) {
        int previous = -1;
        for (IListElement<?> element : elements) {
            int index = element.getSortedIndex();
            // Indices must rise strictly and stay within 0 to 65,535; the run 3, 7, 7, for
            // example, fails at the second 7.
            if (index <= previous || index > 65_535) {
                return false;
            }
            previous = index;
        }
        return true;
    }

    public void invalidate() {
        domain = null;
        sorted = null;
    }
}
