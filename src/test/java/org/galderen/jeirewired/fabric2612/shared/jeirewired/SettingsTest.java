/*
 * Points the client's gameDirectory at a JUnit temporary folder and clears RewiredConfig's cached
 * file by reflection, so each read loads config/jeirewired.properties again. After each test, the
 * directory goes back to ".", and both the property and the cache are cleared.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings of fabric2612: config/jeirewired.properties in the game folder, overridden by the
 * jeirewired.* system properties.
 */
class SettingsTest {
    @TempDir
    Path game;

    @AfterEach
    void reset() throws ReflectiveOperationException {
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().gameDirectory = new File(".");
        forgetLoadedFile();
    }

    static void forgetLoadedFile() throws ReflectiveOperationException {
        // loaded is a private static field; setting it to null makes the next read load the file
        // again.
        Field loaded = RewiredConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, null);
    }

    @Test
    void missingFileIsWrittenWithDefaultsAndSystemPropertiesWinOverTheFile() throws Exception {
        Minecraft.getInstance().gameDirectory = game.toFile();
        forgetLoadedFile();
        assertTrue(RewiredConfig.asyncStart());
        Path file = game.resolve("config/jeirewired.properties");
        // The missing file is created holding the default asyncStart=true.
        assertTrue(Files.readAllLines(file).contains("asyncStart=true"));

        // Spaces around the key and the value, and upper case, still parse as false.
        Files.write(file, List.of("asyncStart = FALSE "));
        forgetLoadedFile();
        assertFalse(RewiredConfig.asyncStart());
        // The system property overrides the file's false value.
        System.setProperty("jeirewired.asyncStart", "true");
        assertTrue(RewiredConfig.asyncStart());
        System.setProperty("jeirewired.asyncStart", "yes");
        // "yes" is neither true nor false, so flag returns the fallback it is given.
        assertTrue(RewiredConfig.flag("asyncStart", true), "a value other than true or false gives the fallback");
        assertEquals(false, RewiredConfig.parse(" False ", true));
    }
}
