package org.galderen.jeirewired.neo262.shared.jeirewired;

/**
 * Toggle for registration work; turned off with -Djeirewired.disableRegistrationWork=true.
 */
public final class RegistrationWork {
    /**
     * Read once when the class loads. Later changes to the system property are not seen.
     */
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
