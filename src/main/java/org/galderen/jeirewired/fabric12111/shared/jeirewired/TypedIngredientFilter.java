/*
 * Collects, in list order, the ingredients of one ingredient type from overlay elements, skipping
 * elements whose ingredient has another type.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.gui.overlay.elements.IElement;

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
        // An empty result becomes List.of(); any other result is returned as a read-only view over
        // the collected list.
        return result.isEmpty() ? List.of() : Collections.unmodifiableList(result);
    }
}
