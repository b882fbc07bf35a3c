/*
 * Collects, in element order, the ingredients of one type from overlay elements, skipping elements
 * that hold an ingredient of another type.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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
        // When nothing matches, the shared immutable List.of() is returned; otherwise callers get
        // a read-only view of the list.
        return result.isEmpty() ? List.of() : Collections.unmodifiableList(result);
    }
}
