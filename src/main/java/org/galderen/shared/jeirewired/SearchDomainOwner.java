/*
 * Declares one accessor that returns an array of list elements.
 */
package org.galderen.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
