/*
 * Tracks, per thread, which menu is suppressed: one set through suppress and restore, and one held
 * by a nestable anvil batch, with suppresses answering for either. Callers pass suppress's
 * returned value back to restore, and pair each successful beginAnvil with one finishAnvil.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {
    }

    public static Object suppress(Object menu) {
        Object previous = TEMPORARY_MENU.get();
        TEMPORARY_MENU.set(menu);
        return previous;
    }

    public static void restore(Object previous) {
        if (previous == null) {
            TEMPORARY_MENU.remove();
        } else {
            TEMPORARY_MENU.set(previous);
        }
    }

    public static boolean beginAnvil(Object menu, boolean changed) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null) {
            batch = new AnvilBatch();
            ANVIL_BATCH.set(batch);
        }
        // While a batch is open, only the same menu can nest; another menu gets false and nothing
        // changes.
        if (batch.depth > 0) {
            if (batch.menu != menu) return false;
            batch.depth++;
            batch.changed |= changed;
            return true;
        }
        batch.menu = menu;
        batch.changed = changed;
        batch.depth = 1;
        return true;
    }

    public static boolean finishAnvil(Object menu) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0 || batch.menu != menu) return false;
        return finishAnvil(batch);
    }

    /**
     * Ends the current batch whatever its menu, so it must follow only a beginAnvil that returned
     * true.
     */
    public static boolean finishAnvil() {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0) return false;
        return finishAnvil(batch);
    }

    /**
     * Returns the changed flag only when the outermost call ends. Example: begin(m, false),
     * begin(m, true), finish gives false, finish again gives true.
     */
    private static boolean finishAnvil(AnvilBatch batch) {
        batch.depth--;
        if (batch.depth != 0) return false;
        boolean changed = batch.changed;
        batch.menu = null;
        batch.changed = false;
        return changed;
    }

    public static boolean suppresses(Object menu) {
        if (TEMPORARY_MENU.get() == menu) return true;
        AnvilBatch batch = ANVIL_BATCH.get();
        return batch != null && batch.depth > 0 && batch.menu == menu;
    }

    private static final class AnvilBatch {
        private Object menu;
        private int depth;
        private boolean changed;
    }
}
