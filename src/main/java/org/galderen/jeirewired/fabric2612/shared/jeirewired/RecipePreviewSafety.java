/*
 * Runs a preview behind a guard and returns the fallback when matches is false, when the preview
 * returns null, or when either throws a RuntimeException, which is first passed to onFailure.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RecipePreviewSafety {
    private RecipePreviewSafety() {
    }

    public static <T> T resolve(
        final BooleanSupplier matches,
        final Supplier<T> preview,
        final T fallback,
        final Consumer<RuntimeException> onFailure) {
        try {
            if (!matches.getAsBoolean()) return fallback;
            final T result = preview.get();
            return result == null ? fallback : result;
        } catch (final RuntimeException error) {
            onFailure.accept(error);
            return fallback;
        }
    }
}
