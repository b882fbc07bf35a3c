/*
 * Reads boolean flags from a system property named "jeirewired." plus the key. When that property
 * is missing, it falls back to the file config/jeirewired.properties inside the game directory.
 * The file is loaded on first use and then cached, and if it is missing a default copy is written.
 * A missing or unrecognized value gives the caller's fallback.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
        return flag("asyncStart", true);
    }

    /**
     * A system property wins even when its value is not recognized. For example,
     * -Djeirewired.asyncStart=yes gives the fallback true without consulting the file.
     */
    static boolean flag(final String key, final boolean fallback) {
        final String override = System.getProperty("jeirewired." + key);
        final String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    /**
     * The value is trimmed and compared ignoring case. For example, " TRUE " gives true, and "1"
     * or "yes" gives the fallback.
     */
    static boolean parse(final String value, final boolean fallback) {
        final String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        if (trimmed.equalsIgnoreCase("false")) {
            return false;
        }
        return fallback;
    }

    // Loaded on first use and cached
    private static Properties properties() {
        // Every caller that sees null runs load, so on concurrent first use the file may be read
        // or written more than once.
        Properties properties = loaded;
        if (properties == null) {
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        final Properties properties = new Properties();

        try {
            final Path file = Minecraft.getInstance()
                    .gameDirectory
                    .toPath()
                    .resolve("config")
                    .resolve("jeirewired.properties");

            if (Files.exists(file)) {
                try (final Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // Write a default config file when none exists
                Files.createDirectories(file.getParent());
                // After writing the default file, the returned Properties stays empty, so the
                // fallbacks in flag apply. The written asyncStart=true matches the fallback in
                // asyncStart.
                Files.write(
                        file,
                        List.of(
                                "# JEI Rewired",
                                "# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
                                "# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
                                "# JEI is started again on the client thread and background starts stay off until the game restarts.",
                                "asyncStart=true"
                        )
                );
            }
        } catch (final IOException | RuntimeException exception) {
            // The Properties are returned and cached even after a failure, so later calls use
            // whatever was read, or the fallbacks, and do not retry.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", exception);
        }

        return properties;
    }
}
