/*
 * Benchmarks JEI search-result intersection and candidate re-sorting, and logs median timings.
 * Each scenario builds identity sets of synthetic BenchmarkElement objects with known membership
 * and computes an expected result once. It warms both variants, then times them for MEASURED_RUNS
 * rounds while alternating which goes first. It logs both medians with a percent change, where a
 * positive value means the rewired path was faster. Every timed result is checked against the
 * expected one by identity membership and an identityHashCode checksum. A mismatch throws
 * IllegalStateException, so a run that finishes has also confirmed that the variants agree.
 */
package org.galderen.jeirewired.fabric1201;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.gui.ingredients.IListElement;

import org.galderen.quantified.api.QuantifiedAPI;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members: the scenario methods share the logger and constants below and keep no
 * mutable state between calls.
 */
public final class SearchIntersectionBenchmark {

    /**
     * Every result is written as an info line through this logger; no scenario returns its timings
     * to callers.
     */
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Element totals per scenario. With createSets the even-index set, half of each total, is the
     * candidate set, e.g. 8,192 candidates for 16,384 and 120,000 for 240,000.
     */
    private static final int[] ELEMENT_COUNTS = {16_384, 32_768, 65_536, 240_000};
    /**
     * Timed rounds per variant; with five samples medianMillis picks index 2, the exact middle.
     */
    private static final int MEASURED_RUNS = 5;
    /**
     * Intersections per check-order sample; elapsed time is divided by this, so one sample is the
     * mean of 12 calls.
     */
    private static final int CHECK_ORDER_REPEATS = 12;
    /**
     * Order for expected subsets: ascending created index, which BenchmarkElement sets to its
     * construction position, so it is unique within one build.
     */
    private static final Comparator<IListElement<?>> CREATED_INDEX_ORDER =
        Comparator.comparingInt(IListElement::getCreatedIndex);

    /**
     * Static utility; no instances are created.
     */
    private SearchIntersectionBenchmark() {
    }

    /**
     * Boolean.getBoolean is true only when the system property equals true, ignoring case, so by
     * default this returns at once. Each size in ELEMENT_COUNTS runs four scenarios in turn, then
     * the fixed-size scenarios follow.
     */
    public static void runIfRequested() {
        if (!Boolean.getBoolean("jeirewired.benchmarkIntersection")) {
            return;
        }
        for (int elementCount : ELEMENT_COUNTS) {
            runScenario(elementCount);
            runSerialIntersectionScenario(elementCount);
            runSingleSetScenario(elementCount);
            runSubsetSortScenario(elementCount);
        }
        runIntersectionCheckOrderScenario(16_384);
        runIntersectionCheckOrderScenario(65_536);
        runIntersectionCheckOrderScenario(240_000);
        runSubsetSortCrossoverScenario(65_536);
        runResultCapacityScenario(1_000_000);
    }

    /**
     * Registers with QuantifiedAPI before any scenario runs. The suite then matches runIfRequested
     * except that the parallel-versus-serial runScenario is left out.
     */
    public static void main(String[] args) {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.0.0");
        // With parallel as the first argument only the worker sweep runs. The optional second
        // argument is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException, and 1,000,000 is used when it is absent.
        if (args.length > 0 && "parallel".equals(args[0])) {
            int elementCount = args.length > 1 ? Integer.parseInt(args[1]) : 1_000_000;
            runParallelismSweep(elementCount);
            return;
        }
        for (int elementCount : ELEMENT_COUNTS) {
            runSerialIntersectionScenario(elementCount);
            runSingleSetScenario(elementCount);
            runSubsetSortScenario(elementCount);
        }
        runIntersectionCheckOrderScenario(16_384);
        runIntersectionCheckOrderScenario(65_536);
        runIntersectionCheckOrderScenario(240_000);
        runSubsetSortCrossoverScenario(65_536);
        runResultCapacityScenario(1_000_000);
    }
    /**
     * Measures how the order in which sets are probed affects cost. Inclusion rates fall from 90%
     * to 40%, so the most selective set comes last and checking in input order probes the least
     * selective sets first. SearchIntersection.intersectSerial is timed on the same input for
     * comparison.
     */
    private static void runIntersectionCheckOrderScenario(int elementCount) {
        List<Set<IListElement<?>>> sets = new ArrayList<>(4);
        // The smallest set holds about 40% of elements and the intersection about 0.9 × 0.75 × 0.6
        // × 0.4 = 16.2%. For 16,384 elements that is roughly 6,550 candidates yielding roughly
        // 2,650 matches.
        double[] inclusionRates = {0.90D, 0.75D, 0.60D, 0.40D};
        for (int index = 0; index < inclusionRates.length; index++) {
            sets.add(identitySet());
        }
        // The seed adds the element count, so each size gets a reproducible but different
        // membership pattern.
        Random random = new Random(91556913759048L + elementCount);
        for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
            IListElement<?> element = new BenchmarkElement(elementIndex);
            // Each set draws its own random number for the element, so memberships are independent
            // across the four sets.
            for (int setIndex = 0; setIndex < inclusionRates.length; setIndex++) {
                if (random.nextDouble() < inclusionRates[setIndex]) {
                    sets.get(setIndex).add(element);
                }
            }
        }

        // Baseline from the input-order variant; both measured variants must reproduce it exactly.
        Set<IListElement<?>> expected = intersectWithOriginalCheckOrder(sets);
        // Warm-up rounds, each itself CHECK_ORDER_REPEATS calls, exercise both paths before
        // timing. Their timings are discarded, but their results are still verified.
        for (int index = 0; index < 3; index++) {
            measureOriginalOrderIntersection(sets, expected);
            measureRewiredIntersectionOrder(sets, expected);
        }
        ArrayList<Long> currentNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> sortedNanos = new ArrayList<>(MEASURED_RUNS);
        // Alternate which variant runs first to even out warm-up and cache effects
        for (int index = 0; index < MEASURED_RUNS; index++) {
            if ((index & 1) == 0) {
                currentNanos.add(measureOriginalOrderIntersection(sets, expected));
                sortedNanos.add(measureRewiredIntersectionOrder(sets, expected));
            } else {
                sortedNanos.add(measureRewiredIntersectionOrder(sets, expected));
                currentNanos.add(measureOriginalOrderIntersection(sets, expected));
            }
        }

        double currentMedian = medianMillis(currentNanos);
        double sortedMedian = medianMillis(sortedNanos);
        // Percent saved against the input-order baseline: 10 ms versus 8 ms gives 20. The zero
        // guard avoids dividing by a 0 ms median.
        double changePercent = currentMedian == 0.0D
            ? 0.0D
            : (currentMedian - sortedMedian) * 100.0D / currentMedian;
        LOGGER.info(
            "JEI Rewired intersection check-order bench: elements={} sets={} candidates={} inputOrderMedian={}ms rewiredMedian={}ms change={}% correctness=passed",
            elementCount,
            sets.size(),
            findSmallest(sets).size(),
            format(currentMedian),
            format(sortedMedian),
            format(changePercent)
        );
    }

    /**
     * Times CHECK_ORDER_REPEATS back-to-back input-order intersections and returns the mean
     * nanoseconds per call, truncated by integer division.
     */
    private static long measureOriginalOrderIntersection(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = null;
        long checksum = 0L;
        for (int index = 0; index < CHECK_ORDER_REPEATS; index++) {
            result = intersectWithOriginalCheckOrder(sets);
            // Summing checksums across repeats brings every repeat's result into the check, not
            // only the last one kept in result.
            checksum += consume(result);
        }
        long elapsed = System.nanoTime() - started;
        // Verification runs after elapsed is taken, so its cost stays out of the sample.
        verifyRepeatedSet(result, expected, checksum);
        return elapsed / CHECK_ORDER_REPEATS;
    }

    /**
     * Same loop as measureOriginalOrderIntersection but through
     * SearchIntersection.intersectSerial, so the two samples differ only in the intersection call.
     */
    private static long measureRewiredIntersectionOrder(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = null;
        long checksum = 0L;
        for (int index = 0; index < CHECK_ORDER_REPEATS; index++) {
            result = SearchIntersection.intersectSerial(sets);
            checksum += consume(result);
        }
        long elapsed = System.nanoTime() - started;
        verifyRepeatedSet(result, expected, checksum);
        return elapsed / CHECK_ORDER_REPEATS;
    }

    /**
     * Checks the last repeat by identity membership and all repeats together by checksum: the sum
     * must equal the expected checksum times CHECK_ORDER_REPEATS, i.e. 12 × C. A null result means
     * no repeat ran.
     */
    private static void verifyRepeatedSet(
        Set<IListElement<?>> result,
        Set<IListElement<?>> expected,
        long checksum
    ) {
        if (result == null || !sameIdentityMembers(result, expected) ||
            checksum != consume(expected) * CHECK_ORDER_REPEATS) {
            throw new IllegalStateException("JEI intersection check-order benchmark changed the result");
        }
    }

    /**
     * Walks the smallest set and probes the other sets in list order, stopping at the first set
     * that lacks the candidate. The smallest set is skipped by reference, so an equal but distinct
     * set in the list is still probed. findSmallest throws on an empty list.
     */
    private static Set<IListElement<?>> intersectWithOriginalCheckOrder(
        List<Set<IListElement<?>>> searchResults
    ) {
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = identitySet();
        for (IListElement<?> candidate : smallest) {
            boolean matchesEverySet = true;
            for (Set<IListElement<?>> set : searchResults) {
                if (set != smallest && !set.contains(candidate)) {
                    matchesEverySet = false;
                    break;
                }
            }
            if (matchesEverySet) {
                result.add(candidate);
            }
        }
        return result;
    }
    /**
     * Compares SearchIntersection.intersectSerial with legacySerialIntersection on the createSets
     * input. Expected comes from the legacy path, and each sample is a single call.
     */
    private static void runSerialIntersectionScenario(int elementCount) {
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        Set<IListElement<?>> expected = legacySerialIntersection(sets);
        for (int index = 0; index < 2; index++) {
            measureDirectSerialIntersection(sets, expected);
            measureLegacySerialIntersection(sets, expected);
        }
        ArrayList<Long> directNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> legacyNanos = new ArrayList<>(MEASURED_RUNS);
        for (int index = 0; index < MEASURED_RUNS; index++) {
            if ((index & 1) == 0) {
                directNanos.add(measureDirectSerialIntersection(sets, expected));
                legacyNanos.add(measureLegacySerialIntersection(sets, expected));
            } else {
                legacyNanos.add(measureLegacySerialIntersection(sets, expected));
                directNanos.add(measureDirectSerialIntersection(sets, expected));
            }
        }
        double directMedian = medianMillis(directNanos);
        double legacyMedian = medianMillis(legacyNanos);
        // Positive when the rewired path beats the legacy one, e.g. 4 ms legacy versus 3 ms
        // rewired gives 25.
        double changePercent = legacyMedian == 0.0D
            ? 0.0D
            : (legacyMedian - directMedian) * 100.0D / legacyMedian;
        LOGGER.info(
            "JEI Rewired serial intersection bench: elements={} candidates={} matches={} legacyMedian={}ms rewiredMedian={}ms change={}%",
            elementCount,
            findSmallest(sets).size(),
            expected.size(),
            format(legacyMedian),
            format(directMedian),
            format(changePercent)
        );
    }

    /**
     * Compares SortedCandidateReuse.reuseIfSubset with a plain sort for putting a shuffled half of
     * the elements back into created-index order. Sizes with fewer than 512 candidates, i.e.
     * elementCount below 1,024, are skipped; every size in ELEMENT_COUNTS passes.
     */
    private static void runSubsetSortScenario(int elementCount) {
        if (elementCount / 2 < 512) {
            return;
        }
        // previousSorted holds every element in created order; candidates takes the even indices,
        // e.g. 8,192 of 16,384.
        ArrayList<IListElement<?>> previousSorted = new ArrayList<>(elementCount);
        ArrayList<IListElement<?>> candidates = new ArrayList<>(elementCount / 2);
        for (int index = 0; index < elementCount; index++) {
            IListElement<?> element = new BenchmarkElement(index);
            previousSorted.add(element);
            if ((index & 1) == 0) {
                candidates.add(element);
            }
        }
        // Shuffling with a fixed, size-dependent seed gives the sort real work while keeping runs
        // reproducible.
        Collections.shuffle(candidates, new Random(4867401L + elementCount));
        // Built once, outside every timed region, so reuse samples do not include its cost.
        IListElement<?>[] previousByCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(previousSorted);
        // Expected order is the shuffled candidates sorted by created index, which is the even
        // indices in ascending order.
        ArrayList<IListElement<?>> expected = new ArrayList<>(candidates);
        expected.sort(CREATED_INDEX_ORDER);

        for (int index = 0; index < 2; index++) {
            measureSubsetReuse(previousSorted, previousByCreatedIndex, candidates, expected);
            measureSubsetSort(candidates, expected);
        }
        ArrayList<Long> reuseNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> sortNanos = new ArrayList<>(MEASURED_RUNS);
        for (int index = 0; index < MEASURED_RUNS; index++) {
            if ((index & 1) == 0) {
                reuseNanos.add(measureSubsetReuse(previousSorted, previousByCreatedIndex, candidates, expected));
                sortNanos.add(measureSubsetSort(candidates, expected));
            } else {
                sortNanos.add(measureSubsetSort(candidates, expected));
                reuseNanos.add(measureSubsetReuse(previousSorted, previousByCreatedIndex, candidates, expected));
            }
        }
        double reuseMedian = medianMillis(reuseNanos);
        double sortMedian = medianMillis(sortNanos);
        double changePercent = sortMedian == 0.0D
            ? 0.0D
            : (sortMedian - reuseMedian) * 100.0D / sortMedian;
        LOGGER.info(
            "JEI Rewired subset-sort bench: elements={} matches={} sortMedian={}ms rewiredMedian={}ms change={}%",
            elementCount,
            expected.size(),
            format(sortMedian),
            format(reuseMedian),
            format(changePercent)
        );
    }

    /**
     * Sweeps candidate counts from 256 to 32,768, with previous lists one, two and four times that
     * size, to show where reuse and sorting trade places. Sizes above min(elementCount / 2,
     * 32,768) are skipped; for 65,536 the cap is 32,768, so all eight sizes run.
     */
    private static void runSubsetSortCrossoverScenario(int elementCount) {
        int maxCandidates = Math.min(elementCount / 2, 32_768);
        int[] sizes = {256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
        int[] previousSizeMultipliers = {1, 2, 4};
        for (int candidateCount : sizes) {
            if (candidateCount > maxCandidates) {
                continue;
            }
            for (int previousSizeMultiplier : previousSizeMultipliers) {
                // Candidates are every multiplier-th element of the previous list, so there are
                // exactly candidateCount of them. For example, 1,024 × 4 gives a previous list of
                // 4,096 and candidates 0, 4, …, 4,092.
                int previousCount = candidateCount * previousSizeMultiplier;
                ArrayList<IListElement<?>> previousSorted = new ArrayList<>(previousCount);
                ArrayList<IListElement<?>> candidates = new ArrayList<>(candidateCount);
                for (int index = 0; index < previousCount; index++) {
                    IListElement<?> element = new BenchmarkElement(index);
                    previousSorted.add(element);
                    if (index % previousSizeMultiplier == 0) {
                        candidates.add(element);
                    }
                }
                // The seed mixes candidate count and multiplier, so each combination shuffles
                // differently but reproducibly.
                Collections.shuffle(
                    candidates,
                    new Random(4851026967930033733L + candidateCount + previousSizeMultiplier)
                );
                IListElement<?>[] previousByCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(previousSorted);
                ArrayList<IListElement<?>> expected = new ArrayList<>(candidates);
                expected.sort(CREATED_INDEX_ORDER);
                for (int index = 0; index < 2; index++) {
                    // Passes 1 as minimumCandidates through the five-argument overload, unlike
                    // runSubsetSortScenario, which calls the four-argument one.
                    measureSubsetReuse(previousSorted, previousByCreatedIndex, candidates, expected, 1);
                    measureSubsetSort(candidates, expected);
                }
                ArrayList<Long> reuseNanos = new ArrayList<>(MEASURED_RUNS);
                ArrayList<Long> sortNanos = new ArrayList<>(MEASURED_RUNS);
                for (int index = 0; index < MEASURED_RUNS; index++) {
                    if ((index & 1) == 0) {
                        reuseNanos.add(
                            measureSubsetReuse(
                                previousSorted,
                                previousByCreatedIndex,
                                candidates,
                                expected,
                                1
                            )
                        );
                        sortNanos.add(measureSubsetSort(candidates, expected));
                    } else {
                        sortNanos.add(measureSubsetSort(candidates, expected));
                        reuseNanos.add(
                            measureSubsetReuse(
                                previousSorted,
                                previousByCreatedIndex,
                                candidates,
                                expected,
                                1
                            )
                        );
                    }
                }
                double reuseMedian = medianMillis(reuseNanos);
                double sortMedian = medianMillis(sortNanos);
                double changePercent = sortMedian == 0.0D
                    ? 0.0D
                    : (sortMedian - reuseMedian) * 100.0D / sortMedian;
                LOGGER.info(
                    "JEI Rewired subset-sort crossover: candidates={} previous={} matchRatio=1/{} sortMedian={}ms rewiredMedian={}ms change={}%",
                    candidateCount,
                    previousCount,
                    previousSizeMultiplier,
                    format(sortMedian),
                    format(reuseMedian),
                    format(changePercent)
                );
            }
        }
    }

    /**
     * Compares intersectWithDefaultResultCapacity, whose result set starts at the IdentityHashMap
     * default size and grows as matches are added, with SearchIntersection.intersectSerial. Each
     * sample is a single call.
     */
    private static void runResultCapacityScenario(int elementCount) {
        // For 1,000,000 elements the even set gives 500,000 candidates, and 8 of every 30 indices
        // match, giving 266,667 matches.
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        // Expected comes from intersectSerial here, so the default-capacity variant is the one
        // checked against it.
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(sets);
        for (int index = 0; index < 3; index++) {
            measureDefaultCapacityIntersection(sets, expected);
            measureSampledCapacityIntersection(sets, expected);
        }
        ArrayList<Long> defaultTimes = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> sampledTimes = new ArrayList<>(MEASURED_RUNS);
        for (int index = 0; index < MEASURED_RUNS; index++) {
            if ((index & 1) == 0) {
                defaultTimes.add(measureDefaultCapacityIntersection(sets, expected));
                sampledTimes.add(measureSampledCapacityIntersection(sets, expected));
            } else {
                sampledTimes.add(measureSampledCapacityIntersection(sets, expected));
                defaultTimes.add(measureDefaultCapacityIntersection(sets, expected));
            }
        }

        double defaultMedian = medianMillis(defaultTimes);
        double sampledMedian = medianMillis(sampledTimes);
        double change = defaultMedian == 0.0D
            ? 0.0D
            : (defaultMedian - sampledMedian) * 100.0D / defaultMedian;
        LOGGER.info(
            "JEI Rewired intersection result-capacity bench: elements={} candidates={} matches={} defaultMedian={}ms sampledMedian={}ms change={}% correctness=passed",
            elementCount,
            findSmallest(sets).size(),
            expected.size(),
            format(defaultMedian),
            format(sampledMedian),
            format(change)
        );
    }

    private static long measureDefaultCapacityIntersection(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = intersectWithDefaultResultCapacity(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        verifySet(result, expected, checksum);
        return elapsed;
    }

    private static long measureSampledCapacityIntersection(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectSerial(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        verifySet(result, expected, checksum);
        return elapsed;
    }

    /**
     * Checks candidates from the smallest set against the remaining sets sorted by ascending size,
     * so the smallest other set is probed first. findSmallest throws on an empty list before the
     * size - 1 capacity is computed, so that capacity is never negative.
     */
    private static Set<IListElement<?>> intersectWithDefaultResultCapacity(
        List<Set<IListElement<?>>> searchResults
    ) {
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        ArrayList<Set<IListElement<?>>> checks = new ArrayList<>(searchResults.size() - 1);
        for (Set<IListElement<?>> set : searchResults) {
            // Skipped by reference, so only the one set object chosen as smallest is left out of
            // the checks.
            if (set != smallest) {
                checks.add(set);
            }
        }
        checks.sort(Comparator.comparingInt(Set::size));

        Set<IListElement<?>> result = identitySet();
        for (IListElement<?> candidate : smallest) {
            boolean matchesEverySet = true;
            for (Set<IListElement<?>> check : checks) {
                if (!check.contains(candidate)) {
                    matchesEverySet = false;
                    break;
                }
            }
            if (matchesEverySet) {
                result.add(candidate);
            }
        }
        return result;
    }
    /**
     * Times the one-set case: SearchIntersection.intersect, logged as rewired, against
     * intersectSerial, logged as the copy. The input is the even-index set, e.g. 8,192 elements
     * for 16,384.
     */
    private static void runSingleSetScenario(int elementCount) {
        Set<IListElement<?>> input = createSets(elementCount).get(0);
        List<Set<IListElement<?>>> searchResults = List.of(input);
        // Expected comes from intersectSerial on the same one-set list.
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(searchResults);
        for (int index = 0; index < 2; index++) {
            measureSingleSetFastPath(searchResults, expected);
            measureSingleSetCopy(searchResults, expected);
        }
        ArrayList<Long> fastPathNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> copyNanos = new ArrayList<>(MEASURED_RUNS);
        for (int index = 0; index < MEASURED_RUNS; index++) {
            if ((index & 1) == 0) {
                fastPathNanos.add(measureSingleSetFastPath(searchResults, expected));
                copyNanos.add(measureSingleSetCopy(searchResults, expected));
            } else {
                copyNanos.add(measureSingleSetCopy(searchResults, expected));
                fastPathNanos.add(measureSingleSetFastPath(searchResults, expected));
            }
        }
        double fastPathMedian = medianMillis(fastPathNanos);
        double copyMedian = medianMillis(copyNanos);
        double changePercent = copyMedian == 0.0D
            ? 0.0D
            : (copyMedian - fastPathMedian) * 100.0D / copyMedian;
        LOGGER.info(
            "JEI Rewired single-token bench: elements={} results={} copyMedian={}ms rewiredMedian={}ms change={}%",
            elementCount,
            expected.size(),
            format(copyMedian),
            format(fastPathMedian),
            format(changePercent)
        );
    }

    /**
     * Parallel-versus-serial comparison with MEASURED_RUNS samples per side.
     */
    private static void runScenario(int elementCount) {
        runScenario(elementCount, MEASURED_RUNS);
    }

    /**
     * Times SearchIntersection.intersect, with a worker limit of 8, against intersectSerial on the
     * createSets input. The warm-up calls here go straight to SearchIntersection and are not
     * verified; only the measured calls are.
     */
    private static void runScenario(int elementCount, int measuredRuns) {
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(sets);
        for (int index = 0; index < 2; index++) {
            SearchIntersection.intersect(sets);
            SearchIntersection.intersectSerial(sets);
        }
        ArrayList<Long> parallelNanos = new ArrayList<>(measuredRuns);
        ArrayList<Long> serialNanos = new ArrayList<>(measuredRuns);
        for (int index = 0; index < measuredRuns; index++) {
            if ((index & 1) == 0) {
                parallelNanos.add(measureParallel(sets, expected));
                serialNanos.add(measureSerial(sets, expected));
            } else {
                serialNanos.add(measureSerial(sets, expected));
                parallelNanos.add(measureParallel(sets, expected));
            }
        }
        double parallelMedian = medianMillis(parallelNanos);
        double serialMedian = medianMillis(serialNanos);
        double changePercent = serialMedian == 0.0D
            ? 0.0D
            : (serialMedian - parallelMedian) * 100.0D / serialMedian;
        // The route label is computed here from SearchDiagnostics.parallelEnabled() and a
        // 4,000,000-candidate threshold, not reported by the intersection. The largest candidate
        // set from ELEMENT_COUNTS is 120,000, so these runs always log serial-fallback.
        String route = SearchDiagnostics.parallelEnabled() && findSmallest(sets).size() >= 4_000_000
            ? "qapi"
            : "serial-fallback";
        // The logged candidates value is sets.get(0).size(). That is the even-index set, which is
        // the smallest at these sizes.
        LOGGER.info(
            "JEI Rewired intersection bench: route={} elements={} candidates={} matches={} serialMedian={}ms rewiredMedian={}ms change={}%",
            route,
            elementCount,
            sets.get(0).size(),
            expected.size(),
            format(serialMedian),
            format(parallelMedian),
            format(changePercent)
        );
    }

    /**
     * Sweeps the worker limit passed to SearchIntersection.intersectForBenchmark over six counts
     * from 1 to 15, and compares each median with one serial median. Each count gets two verified
     * warm-up calls, then nine samples.
     */
    private static void runParallelismSweep(int elementCount) {
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(sets);
        int[] workerCounts = {1, 2, 4, 8, 12, 15};
        for (int workers : workerCounts) {
            for (int index = 0; index < 2; index++) {
                measureForcedParallel(sets, expected, workers);
            }
        }

        ArrayList<ArrayList<Long>> times = new ArrayList<>(workerCounts.length);
        for (int ignored : workerCounts) {
            times.add(new ArrayList<>(9));
        }
        // Odd samples walk the worker counts in reverse so no count is always measured first
        for (int sample = 0; sample < 9; sample++) {
            for (int position = 0; position < workerCounts.length; position++) {
                // Position 0 maps to index 0 on even samples and to index 5 on odd ones, so with
                // six counts the walk runs 0..5, then 5..0.
                int index = (sample & 1) == 0 ? position : workerCounts.length - 1 - position;
                times.get(index).add(measureForcedParallel(sets, expected, workerCounts[index]));
            }
        }

        // The serial baseline is measured after all parallel samples and shared by every
        // worker-count line.
        double serialMedian = medianSerialIntersection(sets, expected);
        for (int index = 0; index < workerCounts.length; index++) {
            double median = medianMillis(times.get(index));
            double changePercent = serialMedian == 0.0D
                ? 0.0D
                : (serialMedian - median) * 100.0D / serialMedian;
            LOGGER.info(
                "JEI Rewired QAPI worker sweep: elements={} candidates={} workers={} serialMedian={}ms parallelMedian={}ms change={}% correctness=passed",
                elementCount,
                findSmallest(sets).size(),
                workerCounts[index],
                format(serialMedian),
                format(median),
                format(changePercent)
            );
        }
    }

    /**
     * Median of nine single-call serial samples, with no separate warm-up.
     */
    private static double medianSerialIntersection(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        ArrayList<Long> times = new ArrayList<>(9);
        for (int index = 0; index < 9; index++) {
            times.add(measureSerial(sets, expected));
        }
        return medianMillis(times);
    }

    /**
     * Builds three identity sets over one shared set of element objects: even indices, indices not
     * divisible by 3, and indices not divisible by 5. Their intersection keeps 8 of every 30
     * indices (2, 4, 8, 14, 16, 22, 26 and 28 in 0..29). At the sizes used here the even set is
     * the smallest.
     */
    private static List<Set<IListElement<?>>> createSets(int elementCount) {
        Set<IListElement<?>> even = identitySet();
        Set<IListElement<?>> notDivisibleByThree = identitySet();
        Set<IListElement<?>> notDivisibleByFive = identitySet();
        for (int index = 0; index < elementCount; index++) {
            // One object per index goes into every set it qualifies for, so the sets share
            // references and identity membership lines up across them.
            IListElement<?> element = new BenchmarkElement(index);
            if ((index & 1) == 0) {
                even.add(element);
            }
            if (index % 3 != 0) {
                notDivisibleByThree.add(element);
            }
            if (index % 5 != 0) {
                notDivisibleByFive.add(element);
            }
        }
        return List.of(even, notDivisibleByThree, notDivisibleByFive);
    }

    /**
     * Default worker limit of 8, used by runScenario.
     */
    private static long measureParallel(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        return measureParallel(sets, expected, 8);
    }

    /**
     * Times one SearchIntersection.intersect call with the given worker limit, including a full
     * pass over the result for the checksum, then verifies outside the timed region.
     */
    private static long measureParallel(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected,
        int maxParallelism
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersect(sets, maxParallelism);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        if (!sameIdentityMembers(result, expected) || checksum != consume(expected)) {
            throw new IllegalStateException("QAPI intersection did not match the JEI serial result");
        }
        return elapsed;
    }

    /**
     * Same as measureParallel but through SearchIntersection.intersectForBenchmark; only
     * runParallelismSweep calls it.
     */
    private static long measureForcedParallel(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected,
        int maxParallelism
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectForBenchmark(sets, maxParallelism);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        if (!sameIdentityMembers(result, expected) || checksum != consume(expected)) {
            throw new IllegalStateException("Forced QAPI intersection did not match the JEI serial result");
        }
        return elapsed;
    }

    /**
     * Single intersectSerial call, used by runScenario and by the sweep's serial baseline.
     */
    private static long measureSerial(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectSerial(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        if (!sameIdentityMembers(result, expected) || checksum != consume(expected)) {
            throw new IllegalStateException("Serial JEI intersection differed from the expected identity set");
        }
        return elapsed;
    }

    private static long measureDirectSerialIntersection(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectSerial(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        verifySet(result, expected, checksum);
        return elapsed;
    }

    private static long measureLegacySerialIntersection(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = legacySerialIntersection(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        verifySet(result, expected, checksum);
        return elapsed;
    }

    /**
     * Copy-then-retain baseline: copies the smallest set into an identity set, then calls
     * retainAll with each other set. It stops retaining once the result is empty. An empty list
     * returns an empty set before findSmallest could throw.
     */
    private static Set<IListElement<?>> legacySerialIntersection(List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> result = identitySet();
        if (searchResults.isEmpty()) {
            return result;
        }
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        result.addAll(smallest);
        for (Set<IListElement<?>> set : searchResults) {
            if (set != smallest && !result.isEmpty()) {
                result.retainAll(set);
            }
        }
        return result;
    }

    /**
     * Returns the first set of minimal size, since only a strictly smaller set replaces the
     * current one. Throws IndexOutOfBoundsException on an empty list. Callers compare the result
     * by reference to skip it.
     */
    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> sets) {
        Set<IListElement<?>> smallest = sets.get(0);
        for (int index = 1; index < sets.size(); index++) {
            if (sets.get(index).size() < smallest.size()) {
                smallest = sets.get(index);
            }
        }
        return smallest;
    }

    /**
     * Rewired side of the one-set scenario, going through SearchIntersection.intersect.
     */
    private static long measureSingleSetFastPath(
        List<Set<IListElement<?>>> searchResults,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersect(searchResults);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        verifySingleSet(result, expected, checksum);
        return elapsed;
    }

    private static long measureSingleSetCopy(
        List<Set<IListElement<?>>> searchResults,
        Set<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectSerial(searchResults);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - started;
        verifySingleSet(result, expected, checksum);
        return elapsed;
    }

    /**
     * Times copying the candidates plus reuseIfSubset. The copy is timed here and in
     * measureSubsetSort alike, so the two differ only in how order is restored. Passing a fresh
     * copy means the shared candidates list is never the list handed to reuseIfSubset.
     */
    private static long measureSubsetReuse(
        List<IListElement<?>> previousSorted,
        IListElement<?>[] previousByCreatedIndex,
        List<IListElement<?>> candidates,
        List<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        ArrayList<IListElement<?>> current = copyCandidates(candidates);
        List<IListElement<?>> result = SortedCandidateReuse.reuseIfSubset(
            previousSorted,
            previousByCreatedIndex,
            current
        );
        long elapsed = System.nanoTime() - started;
        verifyOrdered(result, expected);
        return elapsed;
    }

    /**
     * Same as the overload above but passes minimumCandidates through to the five-argument
     * reuseIfSubset.
     */
    private static long measureSubsetReuse(
        List<IListElement<?>> previousSorted,
        IListElement<?>[] previousByCreatedIndex,
        List<IListElement<?>> candidates,
        List<IListElement<?>> expected,
        int minimumCandidates
    ) {
        long started = System.nanoTime();
        ArrayList<IListElement<?>> current = copyCandidates(candidates);
        List<IListElement<?>> result = SortedCandidateReuse.reuseIfSubset(
            previousSorted,
            previousByCreatedIndex,
            current,
            minimumCandidates
        );
        long elapsed = System.nanoTime() - started;
        verifyOrdered(result, expected);
        return elapsed;
    }

    /**
     * Copies, then runs List.sort by created index. Created indices are unique here, so exactly
     * one correct order exists.
     */
    private static long measureSubsetSort(
        List<IListElement<?>> candidates,
        List<IListElement<?>> expected
    ) {
        long started = System.nanoTime();
        ArrayList<IListElement<?>> result = copyCandidates(candidates);
        result.sort(CREATED_INDEX_ORDER);
        long elapsed = System.nanoTime() - started;
        verifyOrdered(result, expected);
        return elapsed;
    }

    private static ArrayList<IListElement<?>> copyCandidates(List<IListElement<?>> candidates) {
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        for (IListElement<?> candidate : candidates) {
            result.add(candidate);
        }
        return result;
    }

    /**
     * Compares position by position by reference, so a result of the right size with any element
     * out of created-index order fails. A null result also fails.
     */
    private static void verifyOrdered(List<IListElement<?>> actual, List<IListElement<?>> expected) {
        if (actual == null || actual.size() != expected.size()) {
            throw new IllegalStateException("Sorted subset did not match the baseline size");
        }
        for (int index = 0; index < actual.size(); index++) {
            if (actual.get(index) != expected.get(index)) {
                throw new IllegalStateException("Sorted subset changed JEI ordering");
            }
        }
    }

    /**
     * Order-independent fingerprint: the long sum of identityHashCode values, which cannot
     * overflow for a million int-sized terms. Identity hashes can collide, so it only backs up
     * sameIdentityMembers. Walking every element also puts result iteration inside each timed
     * sample.
     */
    private static long consume(Set<IListElement<?>> elements) {
        long checksum = 0L;
        for (IListElement<?> element : elements) {
            checksum += System.identityHashCode(element);
        }
        return checksum;
    }

    /**
     * Same checks as verifySet, with a message naming the single-token scenario. The size test
     * repeats the first step of sameIdentityMembers.
     */
    private static void verifySingleSet(
        Set<IListElement<?>> actual,
        Set<IListElement<?>> expected,
        long checksum
    ) {
        if (actual.size() != expected.size() ||
            !sameIdentityMembers(actual, expected) ||
            checksum != consume(expected)) {
            throw new IllegalStateException("Single-token result differed from the JEI set");
        }
    }

    private static void verifySet(
        Set<IListElement<?>> actual,
        Set<IListElement<?>> expected,
        long checksum
    ) {
        if (actual.size() != expected.size() ||
            !sameIdentityMembers(actual, expected) ||
            checksum != consume(expected)) {
            throw new IllegalStateException("Intersection result differed from the JEI identity set");
        }
    }

    /**
     * Equal sizes plus every left element found in right means both sets hold the same members,
     * since sets hold no duplicates. contains follows right's own equality, which is reference
     * equality for identitySet() sets.
     */
    private static boolean sameIdentityMembers(Set<IListElement<?>> left, Set<IListElement<?>> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (IListElement<?> element : left) {
            if (!right.contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set backed by IdentityHashMap, so membership uses == and identityHashCode rather than equals
     * and hashCode.
     */
    private static Set<IListElement<?>> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Sorts the given list in place, takes index size / 2 and converts nanoseconds to
     * milliseconds. With five samples that is the third smallest; with an even count it is the
     * upper of the two middle values. An empty list throws.
     */
    private static double medianMillis(List<Long> nanos) {
        nanos.sort(Long::compareTo);
        return nanos.get(nanos.size() / 2) / 1_000_000.0D;
    }

    /**
     * Three decimals with Locale.ROOT, so the decimal separator is a dot whatever the default
     * locale is.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Minimal list element in which only getCreatedIndex carries data. The ingredient is null, the
     * sorted index is always 0, visibility is always true and both setters do nothing. The
     * benchmarks therefore depend only on created index and object identity.
     */
    private static final class BenchmarkElement implements IListElement<Object> {
        private final int index;

        private BenchmarkElement(int index) {
            this.index = index;
        }

        public ITypedIngredient<Object> getTypedIngredient() {
            return null;
        }

        @Override
        public int getSortedIndex() {
            return 0;
        }

        public void setSortedIndex(int sortedIndex) {
        }

        @Override
        public int getCreatedIndex() {
            return index;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        public void setVisible(boolean visible) {
        }
    }
}
