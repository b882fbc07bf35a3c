/*
 * Reads boolean settings from jeirewired.* system properties first, then from
 * config/jeirewired.properties in the game directory, then from the caller's default. The file is
 * read on first use and the result is cached for the rest of the run; if the file is missing, a
 * commented default file with asyncStart=true is written.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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

    static boolean flag(final String key, final boolean fallback) {
        // The system property wins; for example, -Djeirewired.asyncStart=false turns off
        // asyncStart whatever the file says.
        final String override = System.getProperty("jeirewired." + key);
        final String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    static boolean parse(final String value, final boolean fallback) {
        final String trimmed = value.trim();
        // Only "true" or "false" in any case, after trimming, are accepted; a value such as "yes"
        // or "1" yields the fallback.
        if (trimmed.equalsIgnoreCase("true")) return true;
        if (trimmed.equalsIgnoreCase("false")) return false;
        return fallback;
    }

    private static Properties properties() {
        Properties properties = loaded;
        // Two threads racing here may both run load, and the last write wins; volatile makes the
        // stored Properties visible to other threads.
        if (properties == null) loaded = properties = load();
        return properties;
    }

    private static Properties load() {
        final Properties properties = new Properties();
        try {
            final Path file = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("jeirewired.properties");
            if (Files.exists(file)) {
                try (final Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // A freshly written file is not read back, so this run uses an empty Properties
                // and therefore the callers' defaults, which match the file's asyncStart=true.
                Files.createDirectories(file.getParent());
                Files.write(file, List.of(
                    "# JEI Rewired",
                    "# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
                    "# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
                    "# JEI is started again on the client thread and background starts stay off until the game restarts.",
                    "asyncStart=true"));
            }
        } catch (final IOException | RuntimeException e) {
            // Any IO or runtime failure leaves whatever was loaded so far, possibly nothing; that
            // result is still cached, so loading is not retried during this run.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
