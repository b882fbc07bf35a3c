/*
 * Tracks, per thread, which menu object has its updates suppressed while generated recipes are
 * computed. suppress and restore save and restore one temporary menu, while beginAnvil and
 * finishAnvil keep a nestable batch for a single anvil menu and note whether any level began with
 * output. suppresses is true for a menu matching either one.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

public final class GeneratedMenuBatchState {
    private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
    private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

    private GeneratedMenuBatchState() {
    }

    /**
     * Returns the previous value so calls can nest; pass it back to restore, typically in a
     * finally block.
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
     * Nested calls for the same menu deepen the batch; a different menu while a batch is open is
     * refused with false and changes nothing.
     */
    public static boolean beginAnvil(Object menu, boolean hadOutput) {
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
            batch.changed |= hadOutput;
            return true;
        }
        batch.menu = menu;
        batch.changed = hadOutput;
        batch.depth = 1;
        return true;
    }

    /**
     * True only when the outermost level closes and some level had output: begin(m,false),
     * begin(m,true), finish(m) gives false, then finish(m) gives true.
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
     * Closes one level of whichever menu the current batch holds; with no open batch it returns
     * false.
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
