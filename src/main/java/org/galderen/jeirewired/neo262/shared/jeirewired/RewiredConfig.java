package org.galderen.jeirewired.neo262.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * Reads the JEI Rewired properties file next to the other config files.
 */
public final class RewiredConfig {
    private static volatile Properties loaded;

    private RewiredConfig() {
    }

    /**
     * Start JEI on a background thread while the player is already in the world.
     */
    public static boolean asyncStart() {
        return flag("asyncStart", true);
    }

    /**
     * The system property is read on every call. Only the file contents are cached.
     */
    static boolean flag(String key, boolean fallback) {
        // A -D system property overrides the config file.
        String override = System.getProperty("jeirewired." + key);
        String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    static boolean parse(String value, boolean fallback) {
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        // Any other text, such as "yes", yields the fallback.
        return trimmed.equalsIgnoreCase("false") ? false : fallback;
    }

    private static Properties properties() {
        Properties properties = loaded;
        if (properties == null) {
            // Both results come from the same file, so it does not matter which one is kept.
            loaded = properties = load(); // Two threads may both load the file; either result is kept.
        }
        return properties;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            // Needs the Minecraft client instance to locate the game directory.
            Path file = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("config")
                    .resolve("jeirewired.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // A newly written file is not read back. This run uses an empty Properties, so
                // every flag takes its fallback.
                Files.createDirectories(file.getParent());
                Files.write(file, List.of(
                        "# JEI Rewired",
                        "# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
                        "# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
                        "# JEI is started again on the client thread and background starts stay off until the game restarts.",
                        "asyncStart=true"
                ));
            }
        } catch (IOException | RuntimeException e) { // Any read or write failure falls back to defaults.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
