/*
 * Checks the flags that SearchDiagnostics and GeneratedRecipeDiagnostics read from system
 * properties as they initialise. By default search profiling is off and caching is on. Because the
 * flags are fixed when a class initialises, fresh loads a second copy from the same code location
 * after the properties are set, and the test drives that copy by reflection. The generated-recipe
 * test checks that candidates filters alike with and without profiling, and that finish prints
 * menu update counters to System.err.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagnosticsTest {
    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.profileSearch");
        System.clearProperty("jeirewired.disableCache");
        System.clearProperty("jeirewired.profileGeneratedRecipes");
    }

    /**
     * A second copy of the class, which reads the system properties again as it initialises.
     */
    private static Class<?> fresh(Class<?> type) throws ClassNotFoundException {
        // The code source location is the folder or archive that the class was loaded from.
        URL root = type.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[]{root}, type.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names beginning with the class name, which covers its nested classes, are loaded
                // child-first; all other names go to the parent, so shared types stay identical.
                if (!name.startsWith(type.getName())) return super.loadClass(name, resolve);
                // The lock and findLoadedClass make sure each name is defined only once in this
                // loader.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        // Passing true runs the static initialiser now, while the properties are still set.
        return Class.forName(type.getName(), true, loader);
    }

    @Test
    void searchProfilingIsOffAndCachesOnUnlessTheirPropertiesSayOtherwise() throws Exception {
        // The normally loaded class initialised with neither property set.
        assertFalse(SearchDiagnostics.enabled());
        assertTrue(SearchDiagnostics.cacheEnabled());
        System.setProperty("jeirewired.profileSearch", "true");
        System.setProperty("jeirewired.disableCache", "true");
        Class<?> profiled = fresh(SearchDiagnostics.class);
        assertEquals(true, profiled.getMethod("enabled").invoke(null));
        assertEquals(false, profiled.getMethod("cacheEnabled").invoke(null));
        // These calls only have to run on the profiled copy; its output is not checked.
        profiled.getMethod("cacheHit").invoke(null);
        profiled.getMethod("reportNow").invoke(null);
    }

    @Test
    void profiledGeneratedRecipeRunsFilterAsUnprofiledOnes() throws Exception {
        assertFalse(GeneratedRecipeDiagnostics.enabled());
        System.setProperty("jeirewired.profileGeneratedRecipes", "true");
        Class<?> profiled = fresh(GeneratedRecipeDiagnostics.class);
        Predicate<Integer> even = value -> value % 2 == 0;
        // begin is called before candidates, recordMenuUpdate and finish, in that order.
        profiled.getMethod("begin").invoke(null);
        Method candidates = profiled.getMethod("candidates", Stream.class, Predicate.class);
        // Profiling leaves the filter result unchanged: 2 and 4 pass.
        assertEquals(List.of(2, 4), candidates.invoke(null, Stream.of(1, 2, 3, 4), even));
        profiled.getMethod("recordMenuUpdate", boolean.class).invoke(null, true);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The two assertions below need both lines in the capture: one with counts of 1 after
            // the one recorded update, and one with counts of 0.
            profiled.getMethod("finish", int.class).invoke(null, 2);
            GeneratedRecipeDiagnostics.begin();
            GeneratedRecipeDiagnostics.recordMenuUpdate(true);
            GeneratedRecipeDiagnostics.finish(0);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("menuUpdatesObserved=1 menuUpdatesAvoided=1"), log.toString());
        assertTrue(log.toString().contains("menuUpdatesObserved=0 menuUpdatesAvoided=0"), log.toString());
        // Without profiling, candidates applies the same filter.
        assertEquals(List.of(2, 4), GeneratedRecipeDiagnostics.candidates(Stream.of(1, 2, 3, 4), even));
        // baseline returns every item unfiltered.
        assertEquals(List.of(1, 2), GeneratedRecipeDiagnostics.baseline(Stream.of(1, 2)));
    }
}
