/*
 * A process-wide switch, read once at class load, that stays on unless
 * jeirewired.disableRegistrationWork is true.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

public final class RegistrationWork {
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
