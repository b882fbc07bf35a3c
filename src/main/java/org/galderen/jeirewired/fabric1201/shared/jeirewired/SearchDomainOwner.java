/*
 * Lets an object hand out its array of list elements as a search domain.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
