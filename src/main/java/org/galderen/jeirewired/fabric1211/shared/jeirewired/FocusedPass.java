/*
 * Holds one flag, which is on unless the jeirewired.baselineFocusedPass system property is true.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

public final class FocusedPass {
  public static final boolean ENABLED =
      !Boolean.getBoolean("jeirewired.baselineFocusedPass");
  private FocusedPass() {
  }
}
