/*
 * Tracks, per thread, which menu object is suppressed: either one set through suppress() and
 * restore(), or one inside a nested anvil batch. beginAnvil() and finishAnvil() count nesting
 * depth and OR together the changed flags, and only the outermost finish reports the result.
 * suppresses() is true for either kind.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

public final class GeneratedMenuBatchState {
  private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
  private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

  private GeneratedMenuBatchState() {
  }

  /**
   * Callers must pass the returned value to restore(), so nested suppressions unwind to the outer
   * menu.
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
    if (batch.depth > 0) {
      // A nested begin for a different menu is refused and leaves the batch untouched.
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

  private static boolean finishAnvil(AnvilBatch batch) {
    // Example: begin(m,false), then begin(m,true); the first finish gives false at depth 1, and
    // the next finish gives true.
    if (--batch.depth != 0) return false;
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
