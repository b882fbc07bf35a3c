/*
 * Reads boolean options for the mod; a jeirewired.-prefixed system property takes precedence over
 * config/jeirewired.properties, which is loaded once and cached.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.class_310;

public final class RewiredConfig {
    private static volatile Properties loaded;

    private RewiredConfig() {}

    public static boolean asyncStart() {
        return flag("asyncStart", true);
    }

    /**
     * e.g. flag("asyncStart", true) checks -Djeirewired.asyncStart first, then the file's
     * asyncStart key, and returns true when neither is present.
     */
    static boolean flag(String key, boolean fallback) {
        String override = System.getProperty("jeirewired." + key);
        String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    /**
     * Accepts true or false in any case with surrounding spaces; anything else, such as yes or 1,
     * gives the fallback.
     */
    static boolean parse(String value, boolean fallback) {
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) return true;
        if (trimmed.equalsIgnoreCase("false")) return false;
        return fallback;
    }

    private static Properties properties() {
        Properties properties = loaded;
        if (properties == null) {
            // The loaded Properties is cached even when loading failed, so the file is not read
            // again.
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            Path file = class_310.method_1551().field_1697.toPath()
                .resolve("config")
                .resolve("jeirewired.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // When the file is missing a default one is written, but the returned Properties
                // stays empty, so this run uses each caller's fallback.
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
            // Whatever was loaded before the failure is kept and returned.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
