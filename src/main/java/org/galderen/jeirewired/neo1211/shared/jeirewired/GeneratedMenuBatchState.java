/*
 * Keeps two per-thread suppression markers for menus. suppress and restore form a save-and-restore
 * pair for a single temporary menu. beginAnvil and finishAnvil count nested batches for one menu
 * at a time and combine their change flags. suppresses reports whether either marker currently
 * covers a given menu.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

/**
 * Thread-local flags marking a menu whose change callbacks are suppressed,
 * either temporarily or for the duration of a nested anvil batch.
 */
public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {
    }

    /**
     * Returns the previous menu so the caller can pass it to restore, which lets these calls nest.
     */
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
        // While a batch is open, only the same menu may nest; a different menu gets false and
        // stays outside the batch.
        if (batch.depth > 0) {
            if (batch.menu != menu) {
                return false;
            }
            batch.depth++;
            // OR keeps the change flag set once any nested level reports a change.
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
        if (batch == null || batch.depth == 0 || batch.menu != menu) {
            return false;
        }
        return finishAnvil(batch);
    }

    public static boolean finishAnvil() {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0) {
            return false;
        }
        return finishAnvil(batch);
    }

    /**
     * Returns true only when the outermost level closes and some level reported a change. Example:
     * begin(true), begin(false), finish gives false, and the next finish gives true.
     */
    private static boolean finishAnvil(AnvilBatch batch) {
        batch.depth--;
        if (batch.depth != 0) {
            return false;
        }
        boolean changed = batch.changed;
        // The batch object stays in the thread-local for reuse; only its fields are reset.
        batch.menu = null;
        batch.changed = false;
        return changed;
    }

    public static boolean suppresses(Object menu) {
        if (TEMPORARY_MENU.get() == menu) {
            return true;
        }
        AnvilBatch batch = ANVIL_BATCH.get();
        return batch != null && batch.depth > 0 && batch.menu == menu;
    }

    private static final class AnvilBatch {
        private Object menu;
        private int depth;
        private boolean changed;
    }
}
