/*
 * Computes a preview value under a guard. It returns the fallback when matches is false, when the
 * preview yields null, or when either supplier throws a RuntimeException, which is first passed to
 * onFailure.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RecipePreviewSafety {
    private RecipePreviewSafety() {
    }

    public static <T> T resolve(
            BooleanSupplier matches,
            Supplier<T> preview,
            T fallback,
            Consumer<RuntimeException> onFailure
    ) {
        try {
            if (!matches.getAsBoolean()) {
                return fallback;
            }
            T result = preview.get();
            return result == null ? fallback : result;
        } catch (RuntimeException error) {
            // The error is not rethrown; an exception thrown by onFailure itself still propagates.
            onFailure.accept(error);
            return fallback;
        }
    }
}
