/*
 * Smoke-tests the benchmark mains at small sizes. Each main runs with standard output and error
 * captured, and the test then looks for expected summary fragments and counts the passed
 * correctness checks. A non-numeric size must throw NumberFormatException.
 */
package org.galderen.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class BenchmarkMainTest {
    /**
     * Lets static main methods that throw checked exceptions be passed as method references.
     */
    private interface Main {
        void run(String[] args) throws Exception;
    }

    /**
     * Runs main with args and checks that it printed each part and exactly passed correctness
     * checks, on standard output or on the log (slf4j-simple writes to standard error).
     */
    private static void assertPrints(Main main, String[] args, int passed, String... parts) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        // Both streams go to one buffer, so log lines written to standard error are searched too.
        System.setErr(capture);
        try {
            main.run(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String printed = bytes.toString(StandardCharsets.UTF_8);
        for (String part : parts) {
            assertTrue(printed.contains(part), printed);
        }
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // marker count: text ending in two markers splits into three pieces, giving 2.
        assertEquals(passed, printed.split("correctness=passed", -1).length - 1, printed);
    }

    @Test
    void brewingRecipeBenchmarkComparesLookupsAndUpdates() throws Exception {
        // The lookup bench and the update bench each report one pass.
        assertPrints(BrewingRecipeBenchmark::main, new String[] {"300"}, 2,
                "brewing lookup bench: recipes=300 ", "brewing update bench: recipes=300 addRemovePairs=1 ");
    }

    @Test
    void identitySetBuildBenchmarkBuildsBothSets() throws Exception {
        assertPrints(IdentitySetBuildBenchmark::main, new String[] {"500"}, 1, "identity-set build bench: entries=500 ");
    }

    @Test
    void recipeInputCountBenchmarkCountsEveryInput() throws Exception {
        assertPrints(RecipeInputCountBenchmark::main, new String[] {"500"}, 1,
                "recipe input count: vanillaIngredients=500 runs=9 ", "sink=1000");
    }

    @Test
    void searchIndexBuildBenchmarkBuildsAndQueriesEveryIndex() throws Exception {
        assertPrints(SearchIndexBuildBenchmark::main, new String[] {"64"}, 4,
                "index build comparison: route=QAPI items=64 prefixes=7 entries=704 ", "index query comparison");
    }

    @Test
    void searchIntersectionBenchmarkSweepsTheWorkerCounts() throws Exception {
        // This main takes a mode word before the size and reports six passes across its worker
        // sweep.
        assertPrints(SearchIntersectionBenchmark::main, new String[] {"parallel", "3000"}, 6,
                "worker sweep: elements=3000 candidates=1500 workers=1 ", "workers=15 ");
    }

    @Test
    void searchStorageBenchmarkReadsEveryElement() throws Exception {
        assertPrints(SearchStorageBenchmark::main, new String[] {"500"}, 1,
                "all-elements bench: entries=500 ", "cached storage-read bench: entries=500 ");
    }

    @Test
    void aSizeThatIsNotANumberFailsWithNumberFormatException() {
        // Each of these mains reads its size from the first argument, so a word fails to parse.
        for (Main main : List.<Main>of(BrewingRecipeBenchmark::main, IdentitySetBuildBenchmark::main,
                RecipeInputCountBenchmark::main, SearchIndexBuildBenchmark::main, SearchStorageBenchmark::main)) {
            assertThrows(NumberFormatException.class, () -> main.run(new String[] {"many"}));
        }
        // Here the size is the second argument, after the mode.
        assertThrows(NumberFormatException.class, () -> SearchIntersectionBenchmark.main(new String[] {"parallel", "many"}));
    }
}
