/*
 * Reports registration work enabled unless the jeirewired.disableRegistrationWork system property
 * is true at class load.
 */
package org.galderen.shared.jeirewired;

public final class RegistrationWork {
    private static volatile boolean enabled =
            !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
