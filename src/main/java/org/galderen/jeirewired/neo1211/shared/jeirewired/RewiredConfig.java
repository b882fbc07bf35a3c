package org.galderen.jeirewired.neo1211.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/** Holds the switches the rest of the mod reads, with defaults and how to override them. */
public final class RewiredConfig {
    private static volatile Properties loaded;

    private RewiredConfig() {
    }

    /** Whether JEI starts on a background worker instead of the client thread while the world loads. Default on. */
    public static boolean asyncStart() {
        return flag("asyncStart", true);
    }

    /** Reads a boolean switch; a jeirewired.&lt;key&gt; system property overrides the config file. */
    static boolean flag(String key, boolean fallback) {
        // The system property is read on every call, but the file only once.
        String override = System.getProperty("jeirewired." + key);
        String value = override != null ? override : properties().getProperty(key);
        return value == null ? fallback : parse(value, fallback);
    }

    /** Anything that is not true or false falls back rather than turning something on by accident. */
    static boolean parse(String value, boolean fallback) {
        // Case and surrounding spaces are ignored. Values like yes or 1 give the fallback.
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        return trimmed.equalsIgnoreCase("false") ? false : fallback;
    }

    private static Properties properties() {
        Properties properties = loaded;
        // Without a lock, concurrent first calls may each load the file, and the last assignment
        // is kept. A failed load caches empty properties, so the file is not read again in this
        // run.
        if (properties == null) {
            loaded = properties = load();
        }
        return properties;
    }

    /** A bad or missing file means the defaults, never a broken launch. */
    private static Properties load() {
        Properties properties = new Properties();
        try {
            Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("jeirewired.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // A freshly written file is not read back. Its asyncStart=true matches the
                // default.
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
            // A null client instance lands here as well. Entries read before the error are kept.
            LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", e);
        }
        return properties;
    }
}
