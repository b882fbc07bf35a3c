/*
 * Lets an implementing object supply an array of list elements as its search domain.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
