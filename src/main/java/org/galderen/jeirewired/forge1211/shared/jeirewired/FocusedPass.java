/*
 * Holds a flag that is on unless the jeirewired.baselineFocusedPass system property is true.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

public final class FocusedPass {
    public static final boolean ENABLED = !Boolean.getBoolean("jeirewired.baselineFocusedPass");

    private FocusedPass() {}
}
