/*
 * Caches a rank-ordered copy of a base element list. The copy is reused while the same domain
 * array is passed and the elements' sorted indexes still rise strictly; a null return means no
 * cached order is available.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.NativeRankOrder;

public final class EmptySearchOrder {
    /**
     * Setting -Djeirewired.disableEmptyOrderCache=true turns caching off, and get() then always
     * returns null.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");

    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain, Collection<IListElement<?>> baseList) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) return sorted;

        invalidate();
        // Only lists of 256 to 65,536 elements are ordered; 100 or 70,000 elements return null.
        if (baseList.size() < 256 || baseList.size() > 65_536) return null;

        List<IListElement<?>> ordered = NativeRankOrder.order(new ArrayList<>(baseList));
        if (ordered != null) {
            domain = currentDomain;
            sorted = Collections.unmodifiableList(ordered);
        }
        return sorted;
    }

    /**
     * Ranks 2, 5, 9 pass; a repeat, a drop or any rank above 65,535 fails and forces a rebuild.
     */
    private static boolean unchangedOrder(List<IListElement<?>> list) {
        int last = -1;
        for (IListElement<?> element : list) {
            int rank = element.getSortedIndex();
            if (rank <= last || rank > 65_535) return false;
            last = rank;
        }
        return true;
    }

    public void invalidate() {
        domain = null;
        sorted = null;
    }
}
