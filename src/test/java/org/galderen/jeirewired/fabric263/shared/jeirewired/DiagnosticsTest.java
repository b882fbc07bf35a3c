/*
 * Checks that search profiling is written to standard error only when its property is set at the
 * time the class loads. The normally loaded class stays silent. A second copy, loaded after the
 * property is set, reports one cache hit, and that output is captured. Standard error and the
 * property are restored after each test.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagnosticsTest {
    /**
     * The real standard error stream, saved so that each capture and the cleanup can put it back.
     */
    private final PrintStream err = System.err;

    @AfterEach
    void restore() {
        System.setErr(err);
        System.clearProperty("jeirewired.profileSearch");
    }

    /** The profile switches are read when a class loads, so a profiled copy (with its nested classes) is loaded on its own. */
    private static Class<?> loadWithProfiling(Class<?> type, String property) throws Exception {
        System.setProperty(property, "true");
        URL root = type.getProtectionDomain().getCodeSource().getLocation();
        // A child-first loader for the named class and its nested classes, whose names start with
        // its name; every other class goes to the parent, so shared types stay identical.
        ClassLoader loader = new URLClassLoader(new URL[]{root}, type.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(type.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    // Reusing an already defined class under the loading lock keeps a repeat
                    // request from defining it twice, which would throw a LinkageError.
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        // Passing true initializes the copy at once, so its static switches read the property set
        // above.
        return Class.forName(type.getName(), true, loader);
    }

    private String logOf(Class<?> diagnostics) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        // One cache hit followed by an immediate report, so a profiled copy prints hits=1 and
        // misses=0.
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
}
