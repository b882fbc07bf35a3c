/*
 * Keeps per-thread state for suppressing menus. There is one temporarily suppressed menu and one
 * anvil batch, which nests for a single menu. suppresses(menu) returns true for either kind.
 * Callers must pair each suppress() with restore(previous) and each successful beginAnvil with a
 * finishAnvil.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {
    }

    /**
     * Returns the previously suppressed menu so that restore() can put it back, which lets these
     * calls nest.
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

    /**
     * A nested begin for a different menu returns false and leaves the batch untouched. A nested
     * begin for the same menu deepens the batch and ORs in its changed flag.
     */
    public static boolean beginAnvil(Object menu, boolean changed) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null) {
            batch = new AnvilBatch();
            ANVIL_BATCH.set(batch);
        }
        if (batch.depth > 0) {
            if (batch.menu != menu) {
                return false;
            }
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
        return batch != null && batch.depth != 0 && batch.menu == menu && finishAnvil(batch);
    }

    public static boolean finishAnvil() {
        AnvilBatch batch = ANVIL_BATCH.get();
        return batch != null && batch.depth != 0 && finishAnvil(batch);
    }

    /**
     * Only the outermost finish returns the changed flag and resets the batch. For example, after
     * begin(m,false) and begin(m,true), the first finish(m) returns false and the second returns
     * true. The batch object stays on the thread for reuse.
     */
    private static boolean finishAnvil(AnvilBatch batch) {
        batch.depth--;
        if (batch.depth != 0) {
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
