/*
 * Exposes a flag that is on unless the system property jeirewired.disableRegistrationWork is
 * "true" (ignoring case), read once when the class initializes.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

public final class RegistrationWork {
    private static volatile boolean enabled =
        !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
