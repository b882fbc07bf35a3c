/*
 * Keeps per-thread markers for menus whose updates are suppressed: one temporary menu that is set
 * and restored in pairs, and a nestable anvil batch tied to one menu. suppresses() reports whether
 * a menu is covered by either.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {
    }

    /**
     * Returns the prior value, which must be passed back to restore() to undo nesting.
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
     * Nested begins must name the same menu or return false; the solved flags from all levels are
     * ORed together.
     */
    public static boolean beginAnvil(Object menu, boolean solved) {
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
            batch.changed |= solved;
            return true;
        }
        batch.menu = menu;
        batch.changed = solved;
        batch.depth = 1;
        return true;
    }

    public static boolean finishAnvil(Object menu) {
        AnvilBatch batch = ANVIL_BATCH.get();
        // A finish for another menu, or with no open batch, changes nothing.
        if (batch == null || batch.depth == 0 || batch.menu != menu) return false;
        return finishAnvil(batch);
    }

    public static boolean finishAnvil() {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0) return false;
        return finishAnvil(batch);
    }

    /**
     * Only the outermost finish reports the change: begin(m,false), begin(m,true), then finish
     * gives false, and the next finish gives true.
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
