/*
 * Holds a flag that is true unless the system property jeirewired.baselineFocusedPass is set to
 * true.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

public final class FocusedPass {
    public static final boolean ENABLED = !Boolean.getBoolean("jeirewired.baselineFocusedPass");
    private FocusedPass() {}
}
