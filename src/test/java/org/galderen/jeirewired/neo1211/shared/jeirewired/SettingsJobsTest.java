/*
 * Checks how RewiredConfig and SearchDiagnostics get their settings. RewiredConfig reads a
 * properties file in the game directory's config folder, fills in defaults and lets system
 * properties override it. SearchDiagnostics reads its profiling switch once, when the class
 * initialises. Each test points Minecraft's game directory at a temporary folder. The after-each
 * hook restores the earlier directory, clears the properties and forces the config to load again.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsJobsTest {
    @TempDir
    Path game;

    /**
     * This is captured when JUnit creates the test instance, before any test changes the
     * directory, so clear() can put it back.
     */
    private final File previousGameDirectory = Minecraft.getInstance().gameDirectory;

    @AfterEach
    void clear() throws ReflectiveOperationException {
        System.clearProperty("jeirewired.asyncStart");
        System.clearProperty("jeirewired.profileSearch");
        Minecraft.getInstance().gameDirectory = previousGameDirectory;
        forgetConfig();
    }

    /**
     * Nulls the static loaded field by reflection so the next RewiredConfig call reads the file
     * again instead of reusing the earlier result.
     */
    private static void forgetConfig() throws ReflectiveOperationException {
        Field loaded = RewiredConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, null);
    }

    @Test
    void configFileInTheGameFolderIsWrittenReadAndOverriddenBySystemProperties() throws Exception {
        Minecraft.getInstance().gameDirectory = game.toFile();
        Path file = game.resolve("config").resolve("jeirewired.properties");
        // The reset comes after redirecting the directory, so the next load runs against the empty
        // temporary folder.
        forgetConfig();
        assertTrue(RewiredConfig.asyncStart());
        assertTrue(Files.readString(file).contains("asyncStart=true"), "a missing file is written with the defaults");

        // Spaces around the equals sign and an upper-case FALSE are still read as false.
        Files.writeString(file, "asyncStart = FALSE\n");
        forgetConfig();
        assertFalse(RewiredConfig.asyncStart());
        // A system property wins over the file's false.
        System.setProperty("jeirewired.asyncStart", "true");
        assertTrue(RewiredConfig.asyncStart());
        System.setProperty("jeirewired.asyncStart", "yes");
        assertTrue(RewiredConfig.asyncStart(), "an unreadable value gives the default");
    }

    /** Loads SearchDiagnostics afresh, since its switches are read when the class loads. */
    private static Class<?> freshDiagnostics() throws ClassNotFoundException {
        String name = SearchDiagnostics.class.getName();
        // Loading is child-first for this one class only. Every other name goes to the parent, so
        // the fresh copy shares all its dependencies with the test.
        return Class.forName(name, true, new ClassLoader(SearchDiagnostics.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                // The bytes come from the parent's resources; for example, a.b.C becomes
                // a/b/C.class. defineClass in this new loader yields a distinct class whose static
                // initialiser runs again.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
            }
        });
    }

    @Test
    void searchProfileIsLoggedOnlyWithItsProperty() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each write reach the buffer at once; the finally block restores the
        // original stream even if an invocation throws.
        System.setErr(new PrintStream(captured, true));
        String quiet;
        try {
            // The first copy loads with the property unset, so the same cacheHit call must print
            // nothing.
            freshDiagnostics().getMethod("cacheHit").invoke(null);
            quiet = captured.toString();
            System.setProperty("jeirewired.profileSearch", "true");
            freshDiagnostics().getMethod("cacheHit").invoke(null);
        } finally {
            System.setErr(err);
        }
        assertFalse(quiet.contains("Search profile"), quiet);
        // The second copy is loaded after the property is set, and it must already have logged a
        // profile line with one hit counted.
        assertTrue(captured.toString().contains("Search profile (30s): QAPI token cache hits=1 "), captured.toString());
    }
}
