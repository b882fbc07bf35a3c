/*
 * Caches a ranked ordering of an element collection for one domain array, and reuses it while the
 * same array is passed and the cached elements' sorted indexes are still strictly increasing. A
 * null return means no cached order is available.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class EmptySearchOrder {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");

    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain, Collection<IListElement<?>> elements) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        // Reuse needs the very same array reference, not equal contents, and then the elements
        // argument is ignored.
        if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) {
            return sorted;
        }

        invalidate();
        // Only collections of 256 to 65,536 elements are ranked; outside that range null is
        // returned and nothing is cached.
        if (elements.size() < 256 || elements.size() > 65_536) {
            return null;
        }

        List<IListElement<?>> ranked = NativeRankOrder.order(new ArrayList<>(elements));
        if (ranked != null) {
            domain = currentDomain;
            sorted = Collections.unmodifiableList(ranked);
        }
        return sorted;
    }

    private static boolean unchangedOrder(List<IListElement<?>> previous) {
        int lastRank = -1;
        for (IListElement<?> element : previous) {
            int currentRank = element.getSortedIndex();
            // Ranks 2, 5, 9 pass; a repeat such as 5, 5 or a rank above 65,535 fails and forces a
            // rebuild.
            if (currentRank <= lastRank || currentRank > 65_535) {
                return false;
            }
            lastRank = currentRank;
        }
        return true;
    }

    public void invalidate() {
        domain = null;
        sorted = null;
    }
}
