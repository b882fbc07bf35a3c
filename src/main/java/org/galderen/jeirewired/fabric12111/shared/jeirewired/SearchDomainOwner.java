/*
 * Lets an object hand out an array of list elements as its search domain.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import mezz.jei.gui.ingredients.IListElement;

public interface SearchDomainOwner { IListElement<?>[] jeirewired$searchDomain(); }
