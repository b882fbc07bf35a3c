/*
 * Collects, in element order, the ingredients of one type from overlay elements, skipping elements
 * whose ingredient is of another type.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.gui.overlay.elements.IElement;

public final class TypedIngredientFilter {
    private TypedIngredientFilter() {
    }

    public static <T> List<T> select(final List<? extends IElement<?>> elements, final IIngredientType<T> type) {
        final var filtered = new ArrayList<T>(elements.size());
        for (final var element : elements) {
            final var ingredient = element.getTypedIngredient().getIngredient(type);
            if (ingredient.isPresent()) {
                filtered.add(ingredient.get());
            }
        }
        // No matches give the shared empty immutable list; otherwise callers get a read-only view
        // of the filtered list.
        return filtered.isEmpty() ? List.of() : Collections.unmodifiableList(filtered);
    }
}
