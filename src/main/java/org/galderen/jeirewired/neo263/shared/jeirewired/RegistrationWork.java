package org.galderen.jeirewired.neo263.shared.jeirewired;

/**
 * Whether registration-time work is enabled; the system property {@code jeirewired.disableRegistrationWork}
 * turns it off.
 */
public final class RegistrationWork {

    /**
     * Read once at class load. Only a property equal to "true", ignoring case, disables the work.
     */
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
