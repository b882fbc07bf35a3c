/*
 * Exposes an array of list elements through one accessor.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
