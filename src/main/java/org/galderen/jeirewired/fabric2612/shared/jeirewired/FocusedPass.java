/*
 * The flag is on unless `jeirewired.baselineFocusedPass` is set to true.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

public final class FocusedPass {
	public static final boolean ENABLED =
		!Boolean.getBoolean("jeirewired.baselineFocusedPass");

	private FocusedPass() {
	}
}
