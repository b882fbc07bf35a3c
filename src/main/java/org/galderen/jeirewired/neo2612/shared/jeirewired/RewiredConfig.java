/*
 * Reads boolean settings from config/jeirewired.properties under the game directory, and system
 * properties named jeirewired.<key> take precedence. The file is loaded on the first flag lookup
 * and then cached. If the file is missing, a default one is written. Any read or write failure is
 * logged and leaves an empty set, so every key uses its fallback.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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
        // Gives true when neither source sets the key or the value is not a boolean word.
        return flag("asyncStart", true);
    }

    // System properties prefixed with "jeirewired." override the config file.
    static boolean flag(String key, boolean fallback) {
        String override = System.getProperty("jeirewired." + key);
        // An override that is present wins even if it is not a boolean word, in which case the
        // fallback applies rather than the file value.
        String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    static boolean parse(String value, boolean fallback) {
        // Only "true" or "false", trimmed and case-insensitive, are accepted. For example, " TRUE
        // " gives true, while "yes" or "1" returns the fallback.
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        return trimmed.equalsIgnoreCase("false") ? false : fallback;
    }

    private static Properties properties() {
        // The volatile cache has no lock, so two threads may both load; each stores a complete
        // Properties and the last write stays.
        Properties properties = loaded;
        if (properties == null) {
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            Path file = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("config").resolve("jeirewired.properties");
            // When the file is missing, a default is written but the returned Properties stays
            // empty. The first run therefore uses the fallbacks, which match the written
            // asyncStart=true.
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
                        "asyncStart=true"
                ));
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
