/*
 * Hands out an array of list elements for use as a search domain.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
