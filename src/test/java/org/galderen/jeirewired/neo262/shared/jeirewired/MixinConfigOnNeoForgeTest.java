/*
 * Checks that UniversalMixinConfigPlugin accepts the JeiStarter mixin only when the package passed
 * to onLoad and the minecraft.version system property both match. Here that is the neo262 package
 * on 26.2. An older version, another version's package and a Fabric package on the right version
 * are each refused.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MixinConfigOnNeoForgeTest {
    @AfterEach
    void clearVersion() {
        // The version is a JVM-wide system property, so it is cleared after each test to keep it
        // out of later tests.
        System.clearProperty("minecraft.version");
    }

    private static boolean applies(String mixinPackage, String version) {
        System.setProperty("minecraft.version", version);
        UniversalMixinConfigPlugin plugin = new UniversalMixinConfigPlugin();
        plugin.onLoad(mixinPackage);
        // The mixin class name is built from the same package given to onLoad, so only the package
        // and version decide the answer.
        return plugin.shouldApplyMixin("mezz.jei.library.startup.JeiStarter", mixinPackage + ".JeiStarterMixin");
    }

    @Test
    void neo262ConfigAppliesOnNeoForge262Only() {
        assertEquals(true, applies("org.galderen.jeirewired.neo262.mixin", "26.2"));
        // Right package on the wrong version is refused.
        assertEquals(false, applies("org.galderen.jeirewired.neo262.mixin", "26.1.2"));
        assertEquals(false, applies("org.galderen.jeirewired.neo263.mixin", "26.2"));
        assertEquals(false, applies("org.galderen.jeirewired.fabric262.mixin", "26.2"));
    }
}
