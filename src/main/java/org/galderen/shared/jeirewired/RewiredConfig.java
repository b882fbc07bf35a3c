/*
 * Resolves boolean settings by checking a jeirewired-prefixed system property first, then a
 * properties file loaded once and cached in a static field, and finally a caller-given fallback.
 */
package org.galderen.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * Reads {@code config/jeirewired.properties} lazily, on first use, and writes a
 * default file when none exists.
 *
 * <p>Set a JVM property such as {@code -Djeirewired.asyncStart=false} to
 * override the file for one launch.
 */
public final class RewiredConfig {
	/**
	 * Stays null until the first lookup that reaches the file, and holds the loaded set
	 * afterwards.
	 */
	private static volatile Properties loaded;

	private RewiredConfig() {
	}

	public static boolean asyncStart() {
		return flag("asyncStart", true);
	}

	static boolean flag(String key, boolean fallback) {
		String override = System.getProperty("jeirewired." + key);
		// A system property wins even if it doesn't parse, and then the file is never read.
		String raw = override != null ? override : properties().getProperty(key);
		return raw == null ? fallback : parse(raw, fallback);
	}

	/**
	 * Trimmed and case-insensitive, so " TRUE " gives true, while "yes" or "1" give the fallback.
	 */
	static boolean parse(String raw, boolean fallback) {
		String trimmed = raw.trim();
		if (trimmed.equalsIgnoreCase("true")) {
			return true;
		}
		if (trimmed.equalsIgnoreCase("false")) {
			return false;
		}
		return fallback;
	}

	private static Properties properties() {
		// Reads the volatile field once into a local, so the check and the return see the same
		// value.
		Properties current = loaded;
		if (current == null) {
			loaded = current = load();
		}
		return current;
	}

	private static Properties load() {
		Properties properties = new Properties();
		try {
			Path path = Minecraft.m_91087_().f_91069_.toPath()
				.resolve("config").resolve("jeirewired.properties");
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path)) {
					properties.load(reader);
				}
			} else {
				// The newly written defaults aren't loaded back, so flags use their fallbacks, and
				// for asyncStart that matches the true written here.
				Files.createDirectories(path.getParent());
				Files.write(path, List.of(
					"# JEI Rewired",
					"# Start JEI on a background worker so joining a world does not freeze while JEI loads.",
					"# JEI shows up a little after you are in the world. If a JEI plugin fails in the background,",
					"# JEI is started again on the client thread and background starts stay off until the game restarts.",
					"asyncStart=true"));
			}
		} catch (IOException | RuntimeException exception) {
			// The properties read so far, possibly none, are still returned, so flags fall back
			// instead of failing.
			LogUtils.getLogger().warn("Could not read config/jeirewired.properties, using defaults", exception);
		}
		return properties;
	}
}
