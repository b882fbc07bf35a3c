/*
 * Computes a recipe preview only when the match check passes. It returns the fallback when the
 * check fails, when the preview is null, or when either step throws a RuntimeException, which is
 * first passed to onFailure.
 */
package org.galderen.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RecipePreviewSafety {
    private RecipePreviewSafety() {
    }

    public static <T> T resolve(BooleanSupplier matches, Supplier<T> preview, T fallback, Consumer<RuntimeException> onFailure) {
        try {
            if (!matches.getAsBoolean()) {
                return fallback;
            }
            T result = preview.get();
            return result == null ? fallback : result;
        } catch (RuntimeException error) {
            onFailure.accept(error);
            return fallback;
        }
    }
}
