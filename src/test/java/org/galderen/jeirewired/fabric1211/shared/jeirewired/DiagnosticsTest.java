/*
 * Checks SearchDiagnostics: whether search profiling is printed to stderr and whether caches are
 * disabled both come from system properties read when the class initialises. Because those values
 * are fixed once the class has loaded, the test defines a second copy of the class after setting
 * the properties. logOf captures System.err while it records one cache hit and forces a report.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagnosticsTest {
    /**
     * The original stderr is kept so that logOf and the AfterEach can put it back.
     */
    private final PrintStream err = System.err;

    @AfterEach
    void restore() {
        System.setErr(err);
        System.clearProperty("jeirewired.profileSearch");
        System.clearProperty("jeirewired.disableCache");
    }

    /** The switches are read when the class loads, so a copy is loaded on its own after setting them. */
    private static Class<?> loadAgain() throws Exception {
        String name = SearchDiagnostics.class.getName();
        byte[] bytes;
        // The class file is read as a resource next to the class, which gives the bytes to define
        // again.
        try (InputStream in = SearchDiagnostics.class.getResourceAsStream("SearchDiagnostics.class")) {
            bytes = in.readAllBytes();
        }
        // defineClass is called on the new loader directly instead of delegating, so the copy has
        // its own static state and runs its initialiser against the properties now set.
        return new ClassLoader(SearchDiagnostics.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }.define();
    }

    private String logOf(Class<?> diagnostics) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        diagnostics.getMethod("cacheHit").invoke(null);
        diagnostics.getMethod("reportNow").invoke(null);
        // stderr is restored before returning, so later output is not captured.
        System.setErr(err);
        return captured.toString();
    }

    @Test
    void searchProfileIsLoggedOnlyWithItsPropertyAndCachesAreOnUnlessDisabled() throws Exception {
        assertTrue(SearchDiagnostics.cacheEnabled());
        // Without the profiling property, nothing is printed.
        assertEquals("", logOf(SearchDiagnostics.class));
        System.setProperty("jeirewired.profileSearch", "true");
        System.setProperty("jeirewired.disableCache", "true");
        Class<?> profiled = loadAgain();
        assertFalse((Boolean) profiled.getMethod("cacheEnabled").invoke(null));
        // One cacheHit and no misses give exactly these counts in the report.
        assertTrue(logOf(profiled).contains("QAPI token cache hits=1 misses=0"));
    }
}
