/*
 * Runs the intersection benchmark's parallel worker sweep at 2,048 elements to its end, then
 * checks that a non-numeric size throws NumberFormatException.
 */
package org.galderen.jeirewired.fabric1201;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SearchIntersectionBenchmarkTest {
    @Test
    void workerSweepRunsToItsEndAndRejectsANonNumericSize() {
        SearchIntersectionBenchmark.main(new String[] {"parallel", "2048"});
        assertThrows(NumberFormatException.class, () -> SearchIntersectionBenchmark.main(new String[] {"parallel", "many"}));
    }
}
