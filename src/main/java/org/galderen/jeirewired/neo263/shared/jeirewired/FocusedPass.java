/*
 * Holds one flag, on unless jeirewired.baselineFocusedPass is set true.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

public final class FocusedPass {
    public static final boolean ENABLED = !Boolean.getBoolean("jeirewired.baselineFocusedPass");

    private FocusedPass() {}
}
