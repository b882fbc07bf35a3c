/*
 * Reads boolean switches, where a system property named jeirewired. plus the key overrides the
 * same key in config/jeirewired.properties under class_310.method_1551().field_1697. The file is
 * loaded on the first lookup and cached for the rest of the run. When it does not exist, a
 * commented default file is written and the fallbacks apply until the next start, because the
 * returned set stays empty. Read or write errors are logged and also leave the set empty.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.class_310;

/** Minimal file backed switches read once from {@code config/jeirewired.properties}. */
public final class RewiredConfig {
    /**
     * Volatile so a set loaded on one thread is visible to the others.
     */
    private static volatile Properties loaded;

    private RewiredConfig() {
    }

    /** Whether JEI should initialize on a background task while vanilla play begins. */
    public static boolean asyncStart() {
        return flag("asyncStart", true);
    }

    static boolean flag(String key, boolean fallback) {
        String override = System.getProperty("jeirewired." + key);
        String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    /**
     * Only true or false, ignoring case and surrounding spaces, are understood; for example " Yes
     * " yields the fallback.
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
            loaded = properties = load();
        }
        return properties;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            Path file = class_310.method_1551().field_1697.toPath()
                    .resolve("config").resolve("jeirewired.properties");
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
            // Any RuntimeException from resolving the game directory lands here as well, and the
            // caller still gets the empty set.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
