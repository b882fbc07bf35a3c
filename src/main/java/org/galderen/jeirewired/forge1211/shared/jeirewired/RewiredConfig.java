/*
 * Reads boolean switches, taking a jeirewired.<key> system property first and otherwise a
 * properties file under the game directory's config folder. The file is read lazily on first use,
 * and when missing it is created with default content. A malformed value or unreadable file leaves
 * each switch at the default given by its caller.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/// Settings from `config/jeirewired.properties` (creates the file with defaults if it is missing).
/// A property can be overridden for one launch with `-Djeirewired.<key>=true/false`.
/// A malformed value or an unreadable file falls back to the listed default.
public final class RewiredConfig {
    /**
     * Volatile so a loaded copy is visible to other threads; two threads arriving together on
     * first use can each run load, and the last assignment stays.
     */
    private static volatile Properties loaded;

    private RewiredConfig() {
    }

    public static boolean asyncStart() {
        return flag("asyncStart", true);
    }

    /**
     * The system property wins even when the file has a value; an override that is neither true
     * nor false gives the fallback, not the file's value.
     */
    static boolean flag(String key, boolean fallback) {
        String override = System.getProperty("jeirewired." + key);
        String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    /**
     * Case-insensitive after trimming, so " TRUE " gives true; any other text, including empty,
     * gives fallback.
     */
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
            // A failed load is cached too, so the file is not read again in this run.
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            Path file = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("config").resolve("jeirewired.properties");
            // A newly written file is not loaded, so properties stays empty and each flag uses its
            // fallback until a later run.
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                Files.createDirectories(file.getParent());
                Files.write(file, List.of(
                        "# JEI Rewired",
                        "# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
                        "# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
                        "# JEI is started again on the client thread and background starts stay off until the game restarts.",
                        "asyncStart=true"));
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
