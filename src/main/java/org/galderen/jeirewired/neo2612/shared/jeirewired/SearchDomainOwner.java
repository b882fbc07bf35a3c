package org.galderen.jeirewired.neo2612.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

/**
 * Supplies the list-building domain that search uses for index-based lookups.
 */
public interface SearchDomainOwner {
    /**
     * Seen expects slot i of this array to hold the element whose created index is i.
     */
    IListElement<?>[] jeirewired$searchDomain();
}
