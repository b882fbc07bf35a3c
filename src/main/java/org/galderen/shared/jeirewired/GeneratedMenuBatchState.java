/*
 * Per-thread markers that say which menu is suppressed. One marker is a single temporary menu set
 * with suppress and put back with restore. The other is a nesting anvil batch, where each
 * beginAnvil is matched by a finishAnvil on the same thread and the OR of all change flags is
 * returned by the outermost finish. suppresses is true for either marker.
 */
package org.galderen.shared.jeirewired;

public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {
    }

    /**
     * Returns the prior menu so callers can nest: save it, suppress, then pass it to restore.
     */
    public static Object suppress(Object menu) {
        Object previous = TEMPORARY_MENU.get();
        TEMPORARY_MENU.set(menu);
        return previous;
    }

    public static void restore(Object previous) {
        if (previous == null) {
            // Null clears the thread-local instead of storing null.
            TEMPORARY_MENU.remove();
        } else {
            TEMPORARY_MENU.set(previous);
        }
    }

    /**
     * Starts or nests an anvil mutation batch. The accumulated change flag is
     * reported once when the outermost batch finishes.
     */
    public static boolean beginAnvil(Object menu, boolean changed) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null) {
            batch = new AnvilBatch();
            ANVIL_BATCH.set(batch);
        }
        // A nested begin for a different menu is refused and not counted; a finishAnvil for that
        // menu then returns false and leaves the depth unchanged.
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

    /**
     * E.g. beginAnvil(m,false), beginAnvil(m,true), finishAnvil(m) gives false at depth 1, and the
     * next finishAnvil(m) gives true and resets the batch.
     */
    public static boolean finishAnvil(Object menu) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0 || batch.menu != menu) {
            return false;
        }
        batch.depth--;
        if (batch.depth != 0) {
            return false;
        }
        boolean changed = batch.changed;
        batch.menu = null;
        batch.changed = false;
        return changed;
    }

    /**
     * With no open batch the depth is 0, so this returns false.
     */
    public static boolean finishAnvil() {
        AnvilBatch batch = ANVIL_BATCH.get();
        return batch != null && finishAnvil(batch.menu);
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
