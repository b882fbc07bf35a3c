/*
 * Lets an implementing object expose its array of search list elements.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
