/*
 * Tracks per thread which menu is suppressed: a temporary menu set with suppress and undone with
 * restore, or the menu of an open anvil batch. suppress returns the previous value, so nested uses
 * unwind by passing it back to restore. beginAnvil opens or deepens a batch for one menu and ORs
 * in the interactive flag. finishAnvil closes one level and returns the combined flag only when
 * the last level closes.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {}

    public static Object suppress(Object menu) {
        var previous = TEMPORARY_MENU.get();
        TEMPORARY_MENU.set(menu);
        return previous;
    }

    public static void restore(Object previous) {
        if (previous == null) {
            // Removing the entry restores the no-suppression state instead of leaving a stored
            // null.
            TEMPORARY_MENU.remove();
        } else {
            TEMPORARY_MENU.set(previous);
        }
    }

    public static boolean beginAnvil(Object menu, boolean interactiveChange) {
        var batch = ANVIL_BATCH.get();
        if (batch == null) {
            batch = new AnvilBatch();
            ANVIL_BATCH.set(batch);
        }
        // Nested calls for the same menu join the open batch.
        if (batch.depth > 0) {
            // A different menu is refused without touching the batch, so the caller must not call
            // finishAnvil for it.
            if (batch.menu != menu)
                return false;
            batch.depth++;
            batch.changed |= interactiveChange;
            return true;
        }
        batch.menu = menu;
        batch.changed = interactiveChange;
        batch.depth = 1;
        return true;
    }

    public static boolean finishAnvil(Object menu) {
        var batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0 || batch.menu != menu)
            return false;
        return finishAnvil(batch);
    }

    public static boolean finishAnvil() {
        var batch = ANVIL_BATCH.get();
        return batch != null && batch.depth != 0 && finishAnvil(batch);
    }

    // Returns whether anything changed once the outermost batch closes.
    private static boolean finishAnvil(AnvilBatch batch) {
        // Example: beginAnvil(m, false), beginAnvil(m, true), then finishAnvil gives false, and
        // the next finishAnvil gives true and resets the batch for reuse.
        batch.depth--;
        if (batch.depth != 0)
            return false;
        var changed = batch.changed;
        batch.menu = null;
        batch.changed = false;
        return changed;
    }

    public static boolean suppresses(Object menu) {
        if (TEMPORARY_MENU.get() == menu)
            return true;
        var batch = ANVIL_BATCH.get();
        return batch != null && batch.depth > 0 && batch.menu == menu;
    }

    private static final class AnvilBatch {
        private Object menu;
        private int depth;
        private boolean changed;
    }
}
