/*
 * Checks that RewiredConfig.asyncStart reads config/jeirewired.properties under the game
 * directory. It also checks that a jeirewired.asyncStart system property overrides the file when
 * its value is true or false in any letter case. After each test the property is cleared and the
 * game directory is set back to the working directory.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().gameDirectory = new File(".");
    }

    @Test
    void configFileInTheGameFolderIsReadAndSystemPropertiesOverrideIt(@TempDir Path gameFolder) throws IOException {
        Files.createDirectories(gameFolder.resolve("config"));
        Files.write(gameFolder.resolve("config/jeirewired.properties"), List.of("asyncStart = false"));
        // The file is found through the game directory, so the directory is pointed at the
        // temporary folder before reading.
        Minecraft.getInstance().gameDirectory = gameFolder.toFile();
        assertFalse(RewiredConfig.asyncStart());
        System.setProperty("jeirewired.asyncStart", "TRUE");
        // Upper-case TRUE is accepted and wins over the file's false.
        assertTrue(RewiredConfig.asyncStart());
        // A value that is neither true nor false means the default, not the file's value.
        System.setProperty("jeirewired.asyncStart", "yes");
        assertTrue(RewiredConfig.asyncStart());
    }
}
