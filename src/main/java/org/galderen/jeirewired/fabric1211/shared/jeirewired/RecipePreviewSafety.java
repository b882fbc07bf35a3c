/*
 * Runs a preview only when a match check passes, and returns the fallback when the check fails,
 * the preview yields null, or either one throws a RuntimeException, which is first handed to
 * onFailure.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Keeps cosmetic recipe previews from deciding whether recipe data is valid.
 */
public final class RecipePreviewSafety {
    private RecipePreviewSafety() {
    }

    public static <T> T resolve(final BooleanSupplier matches,
                                final Supplier<T> preview,
                                final T fallback,
                                final Consumer<RuntimeException> onFailure) {
        // Errors that are not RuntimeException, such as Error, pass through to the caller.
        try {
            if (!matches.getAsBoolean()) {
                return fallback;
            }
            final T result = preview.get();
            return result == null ? fallback : result;
        } catch (final RuntimeException error) {
            onFailure.accept(error);
            return fallback;
        }
    }
}
