/*
 * Reads boolean settings, checking a jeirewired.-prefixed system property first and then
 * config/jeirewired.properties under the game directory, which is loaded once and cached. A
 * missing file is created holding a commented asyncStart=true default; read or write failures are
 * logged and leave the defaults in place.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

public final class RewiredConfig {

    private static volatile Properties loaded;

    private RewiredConfig() {
    }

    public static boolean asyncStart() {
        // Defaults to true when neither the system property jeirewired.asyncStart nor the file
        // sets a valid value.
        return flag("asyncStart", true);
    }

    static boolean flag(String key, boolean fallback) {
        String override = System.getProperty("jeirewired." + key);
        String value = override != null ? override : properties().getProperty(key);
        // Only true or false are accepted, ignoring case and surrounding spaces; a value such as
        // yes, or an empty one, gives the fallback.
        return value == null ? fallback : parse(value, fallback);
    }

    static boolean parse(String value, boolean fallback) {
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        return trimmed.equalsIgnoreCase("false") ? false : fallback;
    }

    private static Properties properties() {
        Properties properties = loaded;
        if (properties == null) {
            // Loaded on the first lookup and kept for the life of the class, so edits to the file
            // take effect only after a restart.
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            // If Minecraft.getInstance() throws a RuntimeException here, the catch returns empty
            // properties, and that empty set is cached as well.
            Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("jeirewired.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // The written file sets asyncStart=true, the same as the code fallback, so the
                // result is the same whether or not the file existed.
                Files.createDirectories(file.getParent());
                Files.write(file, List.of(
                    "# JEI Rewired",
                    "# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
                    "# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
                    "# JEI is started again on the client thread and background starts stay off until the game restarts.",
                    "asyncStart=true"
                ));
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
