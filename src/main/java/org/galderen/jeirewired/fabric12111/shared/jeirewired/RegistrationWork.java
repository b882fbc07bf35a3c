/*
 * Reports a switch read once at class load; -Djeirewired.disableRegistrationWork=true turns it
 * off.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

public final class RegistrationWork {
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {}

    public static boolean enabled() {
        return enabled;
    }
}
