/*
 * Reads boolean settings, where a JVM system property named jeirewired.<key> takes precedence over
 * config/jeirewired.properties in the game directory. The file is loaded on first use and cached.
 * If the file is missing, a default file is written and empty Properties are used, so fallbacks
 * apply. Read or write failures are logged and also leave the fallbacks in effect.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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

	static boolean flag(String key, boolean fallback) {
		String override = System.getProperty("jeirewired." + key);
		String value = override != null ? override : properties().getProperty(key);
		// Values other than true or false, ignoring case and surrounding whitespace, give the
		// fallback; for example, " TRUE " is true and "yes" is the fallback.
		return value == null ? fallback : parse(value, fallback);
	}

	static boolean parse(String value, boolean fallback) {
		String trimmed = value.trim();
		if (trimmed.equalsIgnoreCase("true")) {
			return true;
		}
		return trimmed.equalsIgnoreCase("false") ? false : fallback;
	}

	private static Properties properties() {
		Properties properties = loaded;
		// The first use is not synchronised, so concurrent first calls may each load the file; the
		// volatile field publishes whichever complete Properties is stored.
		if (properties == null) {
			loaded = properties = load();
		}
		return properties;
	}

	private static Properties load() {
		Properties properties = new Properties();
		try {
			Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("jeirewired.properties");
			if (Files.exists(file)) {
				try (Reader reader = Files.newBufferedReader(file)) {
					properties.load(reader);
				}
			} else {
				// A freshly written file is not read back; this run uses the empty Properties, so
				// every flag takes its fallback, and that matches the asyncStart=true written to
				// the file.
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
