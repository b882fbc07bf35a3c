/*
 * Tracks, per thread, one menu marked temporary through suppress and restore, plus a nesting anvil
 * batch bound to one menu; suppresses reports true for either. Callers hand the value that
 * suppress returned back to restore, so nested suppressions unwind in order.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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

    /**
     * A nested begin succeeds only for the menu already batched; for another menu it returns false
     * without changing the batch. Changed flags are ORed together.
     */
    public static boolean beginAnvil(Object menu, boolean changed) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null) {
            ANVIL_BATCH.set(batch = new AnvilBatch());
        }
        if (batch.depth > 0) {
            if (batch.menu != menu) {
                return false;
            }
            ++batch.depth;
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
        // Finishes whatever menu is currently batched, without checking which one.
        return batch != null && batch.depth != 0 && finishAnvil(batch);
    }

    /**
     * Only the outermost finish returns the accumulated flag. Example: begin(m,false), then
     * begin(m,true); the first finish returns false at depth 1, the next returns true and resets
     * the batch.
     */
    private static boolean finishAnvil(AnvilBatch batch) {
        if (--batch.depth != 0) {
            return false;
        }
        boolean changed = batch.changed;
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
