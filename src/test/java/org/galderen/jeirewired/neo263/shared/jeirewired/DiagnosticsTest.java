/*
 * Checks that the search profile reaches System.err only when the profile property was set at
 * class initialisation. The test loads a second copy of SearchDiagnostics from its own class-file
 * bytes, after setting the property. It then records one cache hit and an immediate report, on
 * both the normal class and the profiled copy, and compares what was printed.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagnosticsTest {
    /**
     * Saved so that logOf and the after-each hook can put the real error stream back.
     */
    private final PrintStream err = System.err;

    @AfterEach
    void restore() {
        System.setErr(err);
        System.clearProperty("jeirewired.profileSearch");
    }

    /** The profile switch is read when the class loads, so a profiled copy is loaded on its own. */
    private static Class<?> loadWithProfiling() throws Exception {
        System.setProperty("jeirewired.profileSearch", "true");
        String name = SearchDiagnostics.class.getName();
        byte[] bytes;
        try (InputStream in = SearchDiagnostics.class.getResourceAsStream("SearchDiagnostics.class")) {
            bytes = in.readAllBytes();
        }
        // The anonymous loader only exists to reach the protected defineClass; defining the bytes
        // directly skips the parent's already-initialised class, so the copy runs its static
        // initialiser again under the new property, while its other types still come from the
        // parent.
        return new ClassLoader(SearchDiagnostics.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }.define();
    }

    private String logOf(Class<?> diagnostics) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer before toString reads it.
        System.setErr(new PrintStream(captured, true));
        diagnostics.getMethod("cacheHit").invoke(null);
        diagnostics.getMethod("reportNow").invoke(null);
        // If either invoke throws, this line is skipped and the after-each hook restores the
        // stream instead.
        System.setErr(err);
        return captured.toString();
    }

    @Test
    void searchProfileIsLoggedOnlyWithTheProfileProperty() throws Exception {
        // The normally loaded class saw no property, so a hit and a report print nothing.
        assertEquals("", logOf(SearchDiagnostics.class));
        // One cacheHit before reportNow gives hits=1 and misses=0 in the profiled line.
        assertTrue(logOf(loadWithProfiling()).contains("Search profile (30s): QAPI token cache hits=1 misses=0"));
    }
}
