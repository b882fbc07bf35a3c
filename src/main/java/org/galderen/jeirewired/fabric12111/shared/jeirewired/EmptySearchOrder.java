/*
 * Caches a rank-sorted copy of a list's elements for reuse while the same domain array instance
 * stays current and the elements' sorted indexes remain strictly ascending. Null is returned when
 * disabled, when the domain is null, when the size is out of range, or when NativeRankOrder.order
 * returns null.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class EmptySearchOrder {
    /**
     * Setting the system property jeirewired.disableEmptyOrderCache to true disables caching; get
     * then always returns null.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");
    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain, Collection<IListElement<?>> source) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        // The domain is compared by identity, so an equal but new array forces a re-sort.
        if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) {
            return sorted;
        }
        invalidate();
        // Lists of fewer than 256 or more than 65536 elements are neither sorted nor cached.
        if (source.size() < 256 || source.size() > 65536) {
            return null;
        }

        List<IListElement<?>> order = NativeRankOrder.order(new ArrayList<>(source));
        if (order != null) {
            domain = currentDomain;
            sorted = Collections.unmodifiableList(order);
        }
        return sorted;
    }

    /**
     * Example: ranks 3, 7, 9 pass; 3, 7, 7 fail because 7 is not above 7, and so does any rank
     * above 0xffff.
     */
    private static boolean unchangedOrder(List<IListElement<?>> elements) {
        int previous = -1;
        for (IListElement<?> element : elements) {
            int rank = element.getSortedIndex();
            if (rank <= previous || rank > 0xffff) {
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
