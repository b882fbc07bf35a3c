package mezz.jei.gui.overlay.elements;

import mezz.jei.api.ingredients.ITypedIngredient;

/**
 * Stand-in for JEI's overlay element.
 */
public interface IElement<T> {
    ITypedIngredient<T> getTypedIngredient();
}
