/*
 * Registration work is on unless the system property jeirewired.disableRegistrationWork reads true
 * when the class loads.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

public final class RegistrationWork {

    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
