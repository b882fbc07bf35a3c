/*
 * Declares one accessor that returns an array of JEI list elements.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner {
    IListElement<?>[] jeirewired$searchDomain();
}
