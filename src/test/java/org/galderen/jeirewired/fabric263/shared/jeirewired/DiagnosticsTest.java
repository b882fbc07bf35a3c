package org.galderen.jeirewired.fabric263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import org.galderen.shared.jeirewired.GeneratedRecipeDiagnostics;

class DiagnosticsTest {
    private final PrintStream err = System.err;

    @AfterEach
    void restore() {
        System.setErr(err);
        System.clearProperty("jeirewired.profileSearch");
        System.clearProperty("jeirewired.profileGeneratedRecipes");
    }

    /** The profile switches are read when a class loads, so a profiled copy (with its nested classes) is loaded on its own. */
    private static Class<?> loadWithProfiling(Class<?> type, String property) throws Exception {
        System.setProperty(property, "true");
        URL root = type.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[]{root}, type.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(type.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        return Class.forName(type.getName(), true, loader);
    }

    private String logOf(Class<?> diagnostics) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        diagnostics.getMethod("cacheHit").invoke(null);
        diagnostics.getMethod("reportNow").invoke(null);
        System.setErr(err);
        return captured.toString();
    }

    @Test
    void searchProfileIsLoggedOnlyWithTheProfileProperty() throws Exception {
        assertEquals("", logOf(SearchDiagnostics.class));
        assertTrue(logOf(loadWithProfiling(SearchDiagnostics.class, "jeirewired.profileSearch")).contains("Search profile (30s): QAPI token cache hits=1 misses=0"));
    }

    @Test
    void generatedRecipeRunCountsMenuUpdatesOnlyWhenProfiled() throws Exception {
        GeneratedRecipeDiagnostics.begin();
        GeneratedRecipeDiagnostics.recordMenuUpdate(true);
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        GeneratedRecipeDiagnostics.finish(0);
        Class<?> profiled = loadWithProfiling(GeneratedRecipeDiagnostics.class, "jeirewired.profileGeneratedRecipes");
        profiled.getMethod("begin").invoke(null);
        profiled.getMethod("recordMenuUpdate", boolean.class).invoke(null, true);
        profiled.getMethod("recordMenuUpdate", boolean.class).invoke(null, false);
        profiled.getMethod("finish", int.class).invoke(null, 4);
        System.setErr(err);
        String log = captured.toString();
        assertTrue(log.contains("menuUpdatesObserved=0 menuUpdatesAvoided=0"), log);
        assertTrue(log.contains("menuUpdatesObserved=2 menuUpdatesAvoided=1"), log);
    }
}
