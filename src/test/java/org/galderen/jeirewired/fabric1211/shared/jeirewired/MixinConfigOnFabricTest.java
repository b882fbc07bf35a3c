/*
 * Reads the mixin config names from fabric.mod.json and checks that Launch.applyMixinConfigs on
 * the fabric loader keeps exactly this port's config for 1.21.1 and drops it for 1.21.11. The
 * AfterEach clears the version property so it does not affect other tests.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import java.util.List;

import org.galderen.stubs.launch.Launch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MixinConfigOnFabricTest {
    @AfterEach
    void clearVersion() {
        System.clearProperty("minecraft.version");
    }

    @Test
    void onFabric1211ExactlyThisPortsConfigApplies() {
        // The names come from the packaged mod metadata, so any config listed there is included in
        // the check.
        List<String> configs = Launch.strings(JsonParser.parseString(Launch.resource("fabric.mod.json"))
                .getAsJsonObject().getAsJsonArray("mixins"));
        System.setProperty("minecraft.version", "1.21.1");
        assertEquals(List.of("jeirewired-fabric1211.mixins.json"), Launch.applyMixinConfigs("fabric", configs));
        // 1.21.11 begins with the text 1.21.1, yet the config must not apply, so versions are not
        // matched by prefix.
        System.setProperty("minecraft.version", "1.21.11");
        assertFalse(Launch.applyMixinConfigs("fabric", configs).contains("jeirewired-fabric1211.mixins.json"));
    }
}
