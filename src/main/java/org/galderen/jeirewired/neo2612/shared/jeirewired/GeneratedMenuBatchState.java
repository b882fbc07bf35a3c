/*
 * Keeps per-thread markers for menus whose updates are held back: a temporary menu set with
 * suppress and undone with restore, and a nestable anvil batch for one menu at a time. suppresses
 * tells whether a menu is covered by either marker. When the outermost batch closes, finishAnvil
 * reports whether any nested begin flagged a change.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {
    }

    /**
     * Returns the previous menu so the caller can pass it to restore, which lets suppress calls
     * nest.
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
     * Returns false, joining nothing, when a batch for another menu is open on this thread. For
     * example, beginAnvil(m, false), beginAnvil(m, true), then finishAnvil(m) gives false and a
     * second finishAnvil(m) gives true.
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

    /**
     * A null menu matches when no temporary menu is set.
     */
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
