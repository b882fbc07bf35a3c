/*
 * Resolves boolean feature flags from a JVM system property prefixed "jeirewired.", then from
 * config/jeirewired.properties under the game directory, then from a default. The file is read
 * once on first lookup and cached; if it is missing, a default file is written.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.class_310;

public final class RewiredConfig {
	/**
	 * Volatile so other threads see the published cache, though two threads may each load on first
	 * use.
	 */
	private static volatile Properties loaded;

	private RewiredConfig() {
	}

	public static boolean asyncStart() {
		return flag("asyncStart", true);
	}

	static boolean flag(String key, boolean fallback) {
		String property = System.getProperty("jeirewired." + key);
		String value = property != null ? property : properties().getProperty(key);
		return value == null ? fallback : parse(value, fallback);
	}

	/**
	 * Only "true" or "false", case-insensitive after trimming, count; for example " yes " returns
	 * the fallback.
	 */
	static boolean parse(String value, boolean fallback) {
		String normalized = value.trim();
		if (normalized.equalsIgnoreCase("true")) {
			return true;
		}
		if (normalized.equalsIgnoreCase("false")) {
			return false;
		}
		return fallback;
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
			Path path = class_310.method_1551().field_1697.toPath().resolve("config").resolve("jeirewired.properties");
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path)) {
					properties.load(reader);
				}
			} else {
				// When the file is created, the returned Properties stays empty, so lookups use
				// their fallbacks.
				Files.createDirectories(path.getParent());
				Files.write(
					path,
					List.of(
						"# JEI Rewired",
						"# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
						"# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
						"# JEI is started again on the client thread and background starts stay off until the game restarts.",
						"asyncStart=true"
					)
				);
			}
		} catch (IOException | RuntimeException exception) {
			// The empty or partly filled Properties is still returned and cached.
			LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", exception);
		}
		return properties;
	}
}
