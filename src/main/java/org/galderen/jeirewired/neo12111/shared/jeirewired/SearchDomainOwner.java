package org.galderen.jeirewired.neo12111.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

/**
 * Entry i is expected to hold the element whose created index is i. Seen checks this for each
 * element.
 */
public interface SearchDomainOwner {
    /**
     * Elements indexed by their created index, used to de-duplicate search results.
     */
    IListElement<?>[] jeirewired$searchDomain();
}
