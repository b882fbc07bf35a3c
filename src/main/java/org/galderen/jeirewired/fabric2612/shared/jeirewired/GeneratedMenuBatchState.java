/*
 * `suppress` sets the thread's menu and returns the previous one, so nested callers pass it back
 * to `restore`; null clears it. Anvil batches nest by depth for a single menu. `finishAnvil`
 * returns the changed flags, OR-ed together, only when the outermost level ends. `suppresses` is
 * true for the temporary menu or for the menu of an open batch.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

// Per-thread tracking of a temporarily suppressed menu and of nested anvil update batches.
public final class GeneratedMenuBatchState {
	private static final ThreadLocal<Object> TEMPORARY_MENU = new ThreadLocal<>();
	private static final ThreadLocal<AnvilBatch> ANVIL_BATCH = new ThreadLocal<>();

	private GeneratedMenuBatchState() {}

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
	 * While a batch is open, a different menu gets false and the depth is not raised, so no
	 * matching finish is due. Example: `beginAnvil(A, false)`, `beginAnvil(A, true)`, then
	 * `finishAnvil(A)` returns false and a second `finishAnvil(A)` returns true.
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
		if (batch == null || batch.depth == 0 || batch.menu != menu) {
			return false;
		}
		return finishAnvil(batch);
	}

	// Ends the current batch level regardless of which menu opened it.
	public static boolean finishAnvil() {
		AnvilBatch batch = ANVIL_BATCH.get();
		if (batch == null || batch.depth == 0) {
			return false;
		}
		return finishAnvil(batch);
	}

	/**
	 * Inner levels return false. The outermost level clears the menu and the flag, leaving the
	 * batch object in place for reuse on this thread.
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
