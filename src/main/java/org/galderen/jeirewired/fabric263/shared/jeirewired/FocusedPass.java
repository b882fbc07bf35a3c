/*
 * Holds one flag, true unless system property jeirewired.baselineFocusedPass is set to true.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

public final class FocusedPass {
    public static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.baselineFocusedPass");

    private FocusedPass() {
    }
}
