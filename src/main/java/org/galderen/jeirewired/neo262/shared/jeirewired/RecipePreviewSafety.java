package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Resolves an optional preview, using the fallback when it does not match, is null, or fails.
 */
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
            // A failing match check also lands in the catch. An exception thrown by onFailure
            // propagates.
            if (!matches.getAsBoolean()) {
                return fallback;
            }

            T result = preview.get();
            // A null preview counts as no preview.
            return result == null ? fallback : result;
        } catch (RuntimeException error) {
            onFailure.accept(error);
            return fallback;
        }
    }
}
