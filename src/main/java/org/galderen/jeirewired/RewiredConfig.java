/*
 * Reads boolean flags. A jeirewired.-prefixed system property takes precedence over the same key
 * in config/jeirewired.properties, which is resolved under Minecraft.m_91087_().f_91069_. The
 * caller's fallback applies when neither is set or the text is neither true nor false. The file is
 * loaded lazily and cached; a missing file is created with commented defaults, and an I/O or
 * runtime failure is logged and treated as an empty configuration.
 */
package org.galderen.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

public final class RewiredConfig {
    /**
     * Never reset after the first load, so later edits to the file are not picked up during the
     * same run.
     */
    private static volatile Properties loaded;

    private RewiredConfig() {
    }

    /**
     * Stays true when the flag is unset or unparsable.
     */
    public static boolean asyncStart() {
        return flag("asyncStart", true);
    }

    static boolean flag(final String key, final boolean fallback) {
        // The system property is checked on every call and is not cached:
        // -Djeirewired.asyncStart=false overrides the file.
        final String override = System.getProperty("jeirewired." + key);
        final String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    /**
     * Trimmed and case-insensitive: " TRUE " gives true, while "yes" or an empty value gives the
     * fallback.
     */
    static boolean parse(final String value, final boolean fallback) {
        final String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        return trimmed.equalsIgnoreCase("false") ? false : fallback;
    }

    private static Properties properties() {
        Properties properties = loaded;
        // Concurrent first calls may each load the file; any loaded result is kept.
        if (properties == null) {
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        final Properties properties = new Properties();
        try {
            // If Minecraft.m_91087_() or its field access throws, the RuntimeException handler
            // logs the failure and the defaults apply.
            final Path file = Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve("jeirewired.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // The newly written file is not read back, so this load returns empty properties
                // and fallbacks apply, which match the asyncStart=true line written here.
                Files.createDirectories(file.getParent());
                Files.write(file, List.of(
                        "# JEI Rewired",
                        "# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
                        "# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
                        "# JEI is started again on the client thread and background starts stay off until the game restarts.",
                        "asyncStart=true"
                ));
            }
        } catch (final IOException | RuntimeException e) {
            // Failures are logged rather than thrown, and whatever properties holds is still
            // cached and returned.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
