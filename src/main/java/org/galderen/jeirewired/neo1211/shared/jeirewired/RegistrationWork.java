package org.galderen.jeirewired.neo1211.shared.jeirewired;

/**
 * Switch for work started during JEI registration; turned off with the
 * jeirewired.disableRegistrationWork system property.
 */
public final class RegistrationWork {
    /**
     * Read once when the class loads. Only a value of true, in any case, turns the work off.
     */
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
