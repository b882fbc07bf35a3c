/*
 * Picks out, in element order, the ingredients of one ingredient type from overlay elements,
 * skipping elements whose typed ingredient is of another type.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.gui.overlay.elements.IElement;

/**
 * Collects the ingredients of the given type from the elements, keeping their order.
 */
public final class TypedIngredientFilter {
    private TypedIngredientFilter() {
    }

    public static <T> List<T> select(List<? extends IElement<?>> elements, IIngredientType<T> type) {
        ArrayList<T> result = new ArrayList<>(elements.size());
        for (IElement<?> element : elements) {
            Optional<T> ingredient = element.getTypedIngredient().getIngredient(type);
            if (ingredient.isPresent()) {
                result.add(ingredient.get());
            }
        }
        // An empty result becomes the shared immutable empty list; otherwise callers get a
        // read-only view of the new list.
        return result.isEmpty() ? List.of() : Collections.unmodifiableList(result);
    }
}
