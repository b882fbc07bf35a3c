/*
 * Caches an unmodifiable order of the visible list elements, built by NativeRankOrder from a copy
 * of the visible collection. The cache is tied to the identity of the elements array and is
 * rechecked on each get against the elements' current sorted indices. get returns null whenever no
 * usable order exists.
 */
package org.galderen.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class EmptySearchOrder {
    /**
     * Setting the system property jeirewired.disableEmptyOrderCache to true turns caching off, so
     * get always returns null.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");
    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] elements, Collection<IListElement<?>> visible) {
        if (!ENABLED || elements == null) {
            invalidate();
            return null;
        }

        if (this.domain != elements || this.sorted == null || !unchangedOrder(this.sorted)) {
            invalidate();
            // Sizes outside 256 to 65536 are not cached, and the invalidate above has already
            // dropped any old order.
            if (visible.size() < 256 || visible.size() > 65_536) {
                return null;
            }
            List<IListElement<?>> order = NativeRankOrder.order(new ArrayList<>(visible));
            if (order != null) {
                this.domain = elements;
                this.sorted = Collections.unmodifiableList(order);
            }
        }
        return this.sorted;
    }

    private static boolean unchangedOrder(List<IListElement<?>> cached) {
        int previous = -1;
        for (IListElement<?> element : cached) {
            int sorted = element.getSortedIndex();
            // Example: indices 3, 7, 7 fail on the repeat, so the order is recomputed. An index
            // above 65535 also fails.
            if (sorted <= previous || sorted > 0xffff) {
                return false;
            }
            previous = sorted;
        }
        return true;
    }

    public void invalidate() {
        this.domain = null;
        this.sorted = null;
    }
}
