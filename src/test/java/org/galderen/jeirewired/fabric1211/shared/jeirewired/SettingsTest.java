/*
 * Checks how RewiredConfig.asyncStart picks its value. With the cached settings cleared, the first
 * call creates config/jeirewired.properties inside the folder held in field_1697, and that file
 * holds asyncStart=true. Later reads accept an upper-case value with spaces around the equals
 * sign, and a padded jeirewired.asyncStart system property takes precedence over the file.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @AfterEach
    void clear() throws ReflectiveOperationException {
        // Clearing the override first keeps it from hiding the file's value in later tests.
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().field_1697 = new File(".");
        // Later tests read empty settings instead of a file in the working folder.
        load(new Properties());
    }

    /**
     * Writes RewiredConfig's private cache directly. Passing null makes the next asyncStart call
     * read the file again, which both load(null) calls in the test rely on.
     */
    private static void load(Properties properties) throws ReflectiveOperationException {
        Field loaded = RewiredConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, properties);
    }

    @Test
    void theGameFoldersFileSetsAsyncStartAndASystemPropertyOverridesIt(@TempDir Path game) throws Exception {
        // The config file is created in a fresh temporary folder, so each run starts with no file.
        Minecraft.getInstance().field_1697 = game.toFile();
        load(null);
        assertTrue(RewiredConfig.asyncStart());
        Path file = game.resolve("config/jeirewired.properties");
        assertTrue(Files.readString(file).contains("asyncStart=true"));

        // Rewriting the file and then clearing the cache shows that the file is read again. The
        // spaced, upper-case FALSE still parses as false.
        Files.writeString(file, "asyncStart = FALSE\n");
        load(null);
        assertFalse(RewiredConfig.asyncStart());
        // The property wins over the file's false even with spaces around its value.
        System.setProperty("jeirewired.asyncStart", " true ");
        assertTrue(RewiredConfig.asyncStart());
        // Only true or false count; any other value keeps the default.
        System.setProperty("jeirewired.asyncStart", "no");
        assertTrue(RewiredConfig.asyncStart());
    }
}
