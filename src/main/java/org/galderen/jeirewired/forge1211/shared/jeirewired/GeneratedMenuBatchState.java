/*
 * Tracks per thread which menu is being handled temporarily or in a batch, and suppresses answers
 * only for the current thread. suppress and restore nest like a stack when the returned previous
 * value is passed back. beginAnvil and finishAnvil count nested calls for one menu and report,
 * when the outermost call ends, whether any call flagged a change.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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

    public static boolean beginAnvil(Object menu, boolean itemChanged) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null) {
            batch = new AnvilBatch();
            ANVIL_BATCH.set(batch);
        }
        if (batch.depth > 0) {
            // A nested begin for another menu is refused and leaves the batch untouched.
            if (batch.menu != menu) return false;
            batch.depth++;
            batch.changed |= itemChanged;
            return true;
        }
        batch.menu = menu;
        batch.changed = itemChanged;
        batch.depth = 1;
        return true;
    }

    public static boolean finishAnvil(Object menu) {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0 || batch.menu != menu) return false;
        return finishAnvil(batch);
    }

    /**
     * Ends whichever batch is active, without checking the menu.
     */
    public static boolean finishAnvil() {
        AnvilBatch batch = ANVIL_BATCH.get();
        if (batch == null || batch.depth == 0) return false;
        return finishAnvil(batch);
    }

    private static boolean finishAnvil(AnvilBatch batch) {
        // For example, begin(m,false) then begin(m,true): the first finish returns false and the
        // outer finish returns true.
        if (--batch.depth != 0) return false;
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
