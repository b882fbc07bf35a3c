/*
 * Reads boolean settings. Each call checks the jeirewired.<key> system property first, then a
 * properties file in the game directory's config folder that is loaded once and cached.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * JEI Rewired's own settings, from {@code config/jeirewired.properties} or the {@code jeirewired.<key>}
 * system property (which wins).
 *
 * <p>A {@code true}/{@code false} here is the honored answer; an absent or unrecognized value keeps the default.
 */
public final class RewiredConfig {

    /**
     * Set on first use and never cleared, so edits to the file are not seen until restart.
     */
    private static volatile Properties loaded;

    private RewiredConfig() {
    }

    /**
     * Whether JEI starts on a background worker. Defaults to {@code true}.
     */
    public static boolean asyncStart() {
        return flag("asyncStart", true);
    }

    static boolean flag(String key, boolean fallback) {
        String override = System.getProperty("jeirewired." + key);
        String value = override != null ? override : properties().getProperty(key);
        // An absent key, or a value that parse cannot read, yields the fallback.
        return value == null ? fallback : parse(value, fallback);
    }

    static boolean parse(String value, boolean fallback) {
        // Whitespace and case are ignored: " TRUE " gives true, while "yes" or "1" gives the
        // fallback.
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        if (trimmed.equalsIgnoreCase("false")) {
            return false;
        }
        return fallback;
    }

    private static Properties properties() {
        Properties properties = loaded;
        if (properties == null) {
            // Two threads racing here may both run load; each gets a fresh Properties and the last
            // write is kept.
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            Path file = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("config").resolve("jeirewired.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // A missing file is created with the defaults written out, and this run continues
                // with empty properties, so every flag uses its fallback.
                Files.createDirectories(file.getParent());
                Files.write(file, List.of(
                        "# JEI Rewired",
                        "# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
                        "# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
                        "# JEI is started again on the client thread and background starts stay off until the game restarts.",
                        "asyncStart=true"));
            }
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures are logged, and whatever was read so far is returned and
            // cached.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
