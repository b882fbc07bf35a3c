/*
 * Per-thread state that marks a menu as suppressed. suppress/restore swap a single temporary menu
 * and must be called in pairs, passing back the value suppress returned. beginAnvil/finishAnvil
 * nest for one menu at a time on a thread, and suppresses checks both mechanisms.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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
     * While a batch is open, a different menu is refused, and the same menu only deepens nesting,
     * with enabled ORed in. So beginAnvil(m, false), beginAnvil(m, true) leaves depth 2 and
     * enabled true.
     */
    public static boolean beginAnvil(Object menu, boolean enabled) {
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
            batch.enabled |= enabled;
            return true;
        }
        batch.menu = menu;
        batch.enabled = enabled;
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
     * Only the outermost finish returns the combined enabled flag. In the example above, the first
     * finish returns false at depth 1, and the second returns true and clears the batch.
     */
    private static boolean finishAnvil(AnvilBatch batch) {
        batch.depth--;
        if (batch.depth != 0) {
            return false;
        }
        boolean enabled = batch.enabled;
        batch.menu = null;
        batch.enabled = false;
        return enabled;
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
        private boolean enabled;
    }
}
