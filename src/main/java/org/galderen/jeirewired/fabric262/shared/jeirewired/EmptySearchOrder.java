/*
 * Caches an ordering of list elements computed by NativeRankOrder. The cached ordering is reused
 * while the same domain array instance is passed and the cached elements' sorted indices still
 * strictly increase within 0 to 65535. Setting the system property
 * jeirewired.disableEmptyOrderCache turns the cache off. The method returns null whenever no
 * ordering is available.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class EmptySearchOrder {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");
    private IListElement<?>[] domain;
    private List<IListElement<?>> sorted;

    public List<IListElement<?>> get(IListElement<?>[] currentDomain, Collection<IListElement<?>> currentContents) {
        if (!ENABLED || currentDomain == null) {
            invalidate();
            return null;
        }
        if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) {
            return sorted;
        }
        invalidate();
        // Only collections of 256 to 65,536 elements are ordered. For sizes outside that range the
        // method returns null and leaves the cache empty.
        if (currentContents.size() < 256 || currentContents.size() > 65_536) {
            return null;
        }
        List<IListElement<?>> order = NativeRankOrder.order(new ArrayList<>(currentContents));
        if (order != null) {
            domain = currentDomain;
            sorted = Collections.unmodifiableList(order);
        }
        return sorted;
    }

    /**
     * For example, indices 3, 7, 9 pass. Indices 3, 3 fail, and so does any index above 65535;
     * either forces a recompute.
     */
    private static boolean unchangedOrder(List<IListElement<?>> elements) {
        int previous = -1;
        for (IListElement<?> element : elements) {
            int value = element.getSortedIndex();
            if (value <= previous || value > 65_535) {
                return false;
            }
            previous = value;
        }
        return true;
    }

    public void invalidate() {
        domain = null;
        sorted = null;
    }
}
