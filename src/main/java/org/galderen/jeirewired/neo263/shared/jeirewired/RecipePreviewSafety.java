package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runs a preview provider so that its failure falls back to a default value instead of propagating.
 */
public final class RecipePreviewSafety {
    private RecipePreviewSafety() {
    }

    /**
     * Resolves a preview value.
     *
     * @param matches whether the preview applies
     * @param rows preview value, consulted only when {@code matches} accepts
     * @param absent value returned when the preview does not apply, yields null, or fails
     * @param failure receives the failure thrown by {@code matches} or {@code rows}
     */
    public static <T> T resolve(BooleanSupplier matches, Supplier<T> rows, T absent, Consumer<RuntimeException> failure) {
        try {
            if (!matches.getAsBoolean()) {
                return absent;
            }
            // A null from rows is treated like a preview that does not apply.
            T resolved = rows.get();
            return resolved == null ? absent : resolved;
        } catch (RuntimeException failed) {
            failure.accept(failed);
            return absent;
        }
    }
}
