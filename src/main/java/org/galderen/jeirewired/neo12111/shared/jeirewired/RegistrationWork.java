/*
 * Holds a switch that is on unless the system property jeirewired.disableRegistrationWork equals
 * "true", ignoring case, when the class is initialized.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

public final class RegistrationWork {
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
