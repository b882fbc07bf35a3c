/*
 * Exposes one switch that is on unless the system property jeirewired.disableRegistrationWork is
 * true at class load.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

public final class RegistrationWork {
	private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableRegistrationWork");

	private RegistrationWork() {
	}

	public static boolean enabled() {
		return enabled;
	}
}
