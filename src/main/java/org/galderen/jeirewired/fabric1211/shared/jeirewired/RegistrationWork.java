package org.galderen.jeirewired.fabric1211.shared.jeirewired;

/** Process-wide opt-out for registration work, set with the {@code jeirewired.disableRegistrationWork} property. */
public final class RegistrationWork {
    /**
     * Read once when the class loads. Only the value true, ignoring case, disables the work.
     */
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

    private RegistrationWork() {
    }

    public static boolean enabled() {
        return enabled;
    }
}
