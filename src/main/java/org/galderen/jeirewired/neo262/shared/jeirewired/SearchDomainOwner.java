/*
 * Declares one accessor for an array of JEI list elements, the same array type SearchDistinct
 * accepts as its domain.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
