package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds a preview only for entries that match, falling back when the preview is
 * missing or fails.
 */
public final class RecipePreviewSafety {
    private RecipePreviewSafety() {
    }

    /**
     * Exceptions from matches are caught as well. A null preview result also yields the fallback.
     */
    public static <T> T resolve(BooleanSupplier matches, Supplier<T> preview, T fallback,
            Consumer<RuntimeException> onFailure) {
        try {
            if (!matches.getAsBoolean()) {
                return fallback;
            }
            T result = preview.get();
            return result == null ? fallback : result;
        } catch (RuntimeException error) {
            // Report the failure and use the fallback instead of propagating.
            onFailure.accept(error);
            return fallback;
        }
    }
}
