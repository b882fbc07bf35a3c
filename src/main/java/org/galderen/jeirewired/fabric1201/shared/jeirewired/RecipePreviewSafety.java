package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Resolves a recipe preview, falling back to the original value when the
 * predicate does not match, the preview yields null, or either of them throws.
 */
public final class RecipePreviewSafety {
    private RecipePreviewSafety() {
    }

    /**
     * Only RuntimeException is caught; errors propagate, as does anything thrown by onFailure. A
     * null preview counts as no preview.
     */
    public static <T> T resolve(BooleanSupplier matches,
                                Supplier<T> preview,
                                T original,
                                Consumer<RuntimeException> onFailure) {
        try {
            if (!matches.getAsBoolean()) {
                return original;
            }
            T resolved = preview.get();
            return resolved == null ? original : resolved;
        } catch (RuntimeException error) {
            onFailure.accept(error);
            return original;
        }
    }
}
