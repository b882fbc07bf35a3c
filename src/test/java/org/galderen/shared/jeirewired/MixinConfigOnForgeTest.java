/*
 * Reads the MixinConfigs attribute from the manifest found beside the JeiRewiredForge class. It
 * then checks which configs Launch.applyMixinConfigs applies on Forge for two values of
 * minecraft.version. On 1.20.1 exactly the forge1201 config applies, and on 1.21.1 it does not.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.jar.Manifest;

import org.galderen.jeirewired.forge.JeiRewiredForge;
import org.galderen.stubs.launch.Launch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MixinConfigOnForgeTest {
    @AfterEach
    void clearVersion() {
        // The version is a JVM-wide property, so it is cleared after the test.
        System.clearProperty("minecraft.version");
    }

    @Test
    void onForge1201ExactlyThisPortsConfigApplies() throws Exception {
        // The code source location, a jar or a classes folder, against which the manifest path is
        // resolved.
        URL mod = JeiRewiredForge.class.getProtectionDomain().getCodeSource().getLocation();
        List<String> configs;
        try (InputStream in = new URL(mod, "META-INF/MANIFEST.MF").openStream()) {
            // The manifest must carry MixinConfigs. The value is split on commas with any
            // surrounding whitespace.
            configs = List.of(new Manifest(in).getMainAttributes().getValue("MixinConfigs").split("\\s*,\\s*"));
        }
        System.setProperty("minecraft.version", "1.20.1");
        // The returned list holds only the configs that apply for this loader and the current
        // version.
        assertEquals(List.of("jeirewired-forge1201.mixins.json"), Launch.applyMixinConfigs("forge", configs));
        System.setProperty("minecraft.version", "1.21.1");
        assertFalse(Launch.applyMixinConfigs("forge", configs).contains("jeirewired-forge1201.mixins.json"));
    }
}
