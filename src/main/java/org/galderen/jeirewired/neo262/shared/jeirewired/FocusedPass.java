/*
 * Holds one flag that is on unless the jeirewired.baselineFocusedPass property is true.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

public final class FocusedPass {
    public static final boolean ENABLED = !Boolean.getBoolean("jeirewired.baselineFocusedPass");

    private FocusedPass() {
    }
}
