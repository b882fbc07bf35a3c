/*
 * Exposes an array of list elements, the form SearchDistinct accepts as its domain.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
