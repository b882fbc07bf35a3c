/*
 * Times alternative ways of intersecting identity sets of JEI list elements, and of putting a
 * candidate subset into created-index order, and checks every timed result against a reference
 * before keeping its time. Each scenario builds fresh BenchmarkElement objects into sets and runs
 * a few untimed warm-up rounds. It then takes timed samples of two variants in alternating order,
 * reduces each variant to a median in milliseconds, and logs both medians with the percentage
 * saved. Every measure method has the same shape: read System.nanoTime, run one variant, sum the
 * identity hash codes of the result, stop the clock, and throw IllegalStateException if the result
 * differs from the expected set or list. Runs start from main, or from runIfRequested when the
 * jeirewired.benchmarkIntersection system property is true.
 */
package org.galderen.jeirewired;

import java.util.ArrayList;
import java.util.Collections;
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

public final class SearchIntersectionBenchmark {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Sizes for the per-size scenarios. createSets puts half the elements in its even set, so
     * 240,000 elements give 120,000 candidates.
     */
    private static final int[] ELEMENT_COUNTS = {16_384, 32_768, 65_536, 240_000};
    /**
     * Timed samples per variant. With 5 samples, medianMillis picks index 2 of the sorted list,
     * which is the true middle.
     */
    private static final int MEASURED_RUNS = 5;
    /**
     * Intersections per timed sample in the check-order scenario. Elapsed time is divided by this
     * to give the mean per call, and the summed checksum must equal 12 times the expected one.
     */
    private static final int CHECK_ORDER_REPEATS = 12;
    /**
     * Orders elements by ascending created index. It builds the expected order, and it is also the
     * plain-sort baseline that reuse is compared with.
     */
    private static final java.util.Comparator<IListElement<?>> CREATED_INDEX_ORDER =
            java.util.Comparator.comparingInt(IListElement::getCreatedIndex);

    private SearchIntersectionBenchmark() {
    }

    /**
     * Entry point for a host that opts in. Boolean.getBoolean returns true only when the property
     * text is "true", ignoring case, so an absent or different value returns at once. Unlike main,
     * this path also runs the parallel-versus-serial runScenario for each size.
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
    // The check-order, crossover and capacity scenarios run once at fixed sizes after the per-size
    // loop, not once per entry of ELEMENT_COUNTS.
    runIntersectionCheckOrderScenario(16_384);
    runIntersectionCheckOrderScenario(65_536);
    runIntersectionCheckOrderScenario(240_000);
        runSubsetSortCrossoverScenario(65_536);
        // One million elements give 500,000 candidates and 266,667 matches, because 8 of every 30
        // indices are even and divisible by neither 3 nor 5, plus 3 more in the last 10 indices.
        runResultCapacityScenario(1_000_000);
    }

    /**
     * Standalone entry point. Registration with QuantifiedAPI happens before any scenario runs,
     * and a first argument of "parallel" switches to the worker sweep instead of the regular
     * scenarios.
     */
    public static void main(String[] args) {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.0.0");
        if (args.length > 0 && "parallel".equals(args[0])) {
            // The optional second argument is the element count. It is parsed with
            // Integer.parseInt, so a non-numeric value throws NumberFormatException; without it
            // the sweep uses one million elements.
            int elementCount = args.length > 1 ? Integer.parseInt(args[1]) : 1_000_000;
            runParallelismSweep(elementCount);
            return;
        }
        // Same sequence as runIfRequested without runScenario, so this path never times
        // SearchIntersection.intersect on the three-set input.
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
     * Builds four identity sets with membership drawn at random for each element. It then times
     * intersecting them with the other sets checked in input order, against
     * SearchIntersection.intersectSerial. Inclusion rates fall from 0.90 to 0.40, so the input
     * order checks the most inclusive set first, and that set seldom rejects a candidate.
     */
    private static void runIntersectionCheckOrderScenario(int elementCount) {
        ArrayList<Set<IListElement<?>>> sets = new ArrayList<>(4);
        double[] inclusionRates = {0.90D, 0.75D, 0.60D, 0.40D};
        for (int ignored = 0; ignored < inclusionRates.length; ignored++) {
            sets.add(identitySet());
        }
        // The seed depends on elementCount, so each size gets a reproducible but distinct layout.
        // From the rates, about 40% of elements are candidates and about 0.9 × 0.75 × 0.6 × 0.4 =
        // 16.2% match; for 65,536 elements that is roughly 26,200 and 10,600.
        Random random = new Random(91_556_913_759_048L + elementCount);
        for (int i = 0; i < elementCount; i++) {
            IListElement<?> element = new BenchmarkElement(i);
            for (int setIndex = 0; setIndex < inclusionRates.length; setIndex++) {
                // Each set draws independently, so an element can land in any combination of the
                // four sets, including none.
                if (random.nextDouble() < inclusionRates[setIndex]) {
                    sets.get(setIndex).add(element);
                }
            }
        }

        // The input-order result is the reference. Every timed run of either variant must
        // reproduce it by identity.
        Set<IListElement<?>> expected = intersectWithOriginalCheckOrder(sets);
        // Three untimed rounds of both variants warm up the code before sampling starts.
        for (int i = 0; i < 3; i++) {
            measureOriginalOrderIntersection(sets, expected);
            measureRewiredIntersectionOrder(sets, expected);
        }

        ArrayList<Long> currentNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> sortedNanos = new ArrayList<>(MEASURED_RUNS);
        for (int i = 0; i < MEASURED_RUNS; i++) {
            // Even samples run the input-order variant first and odd samples run the rewired one
            // first, so neither variant always runs right after the other.
            if ((i & 1) == 0) {
                currentNanos.add(measureOriginalOrderIntersection(sets, expected));
                sortedNanos.add(measureRewiredIntersectionOrder(sets, expected));
            } else {
                sortedNanos.add(measureRewiredIntersectionOrder(sets, expected));
                currentNanos.add(measureOriginalOrderIntersection(sets, expected));
            }
        }
        double currentMedian = medianMillis(currentNanos);
        double sortedMedian = medianMillis(sortedNanos);
        // Positive means the rewired order was faster. For example, input-order 2.0 ms and rewired
        // 1.5 ms give (2.0 − 1.5) × 100 / 2.0 = 25%. A zero baseline reports 0 instead of dividing
        // by zero.
        double changePercent = currentMedian == 0.0D ? 0.0D : ((currentMedian - sortedMedian) * 100.0D / currentMedian);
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
     * nanoseconds per call. Only the last result is kept for the member check, while the checksum
     * covers every repeat.
     */
    private static long measureOriginalOrderIntersection(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = null;
        long checksum = 0L;
        for (int i = 0; i < CHECK_ORDER_REPEATS; i++) {
            result = intersectWithOriginalCheckOrder(sets);
            checksum += consume(result);
        }
        long elapsed = System.nanoTime() - start;
        // Verification runs after the clock stops, so it adds nothing to the measured time.
        verifyRepeatedSet(result, expected, checksum);
        return elapsed / CHECK_ORDER_REPEATS;
    }

    /**
     * Same timing loop as measureOriginalOrderIntersection, but calling
     * SearchIntersection.intersectSerial, so the two per-call means can be compared directly.
     */
    private static long measureRewiredIntersectionOrder(
        List<Set<IListElement<?>>> sets,
        Set<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = null;
        long checksum = 0L;
        for (int i = 0; i < CHECK_ORDER_REPEATS; i++) {
            result = SearchIntersection.intersectSerial(sets);
            checksum += consume(result);
        }
        long elapsed = System.nanoTime() - start;
        verifyRepeatedSet(result, expected, checksum);
        return elapsed / CHECK_ORDER_REPEATS;
    }

    /**
     * Fails if the loop left no result, or if the last result's members differ from expected by
     * identity. It also fails if the summed checksum of all repeats is not the expected checksum
     * times CHECK_ORDER_REPEATS, so an earlier repeat with different members shows up unless its
     * hash sums happen to cancel.
     */
    private static void verifyRepeatedSet(
        Set<IListElement<?>> result,
        Set<IListElement<?>> expected,
        long checksum
    ) {
        if (result == null
                || !sameIdentityMembers(result, expected)
                || checksum != consume(expected) * CHECK_ORDER_REPEATS) {
            throw new IllegalStateException("JEI intersection check-order benchmark changed the result");
        }
    }

    /**
     * Baseline intersection. It walks the smallest set and tests each candidate against the other
     * sets in list order, stopping at the first set that lacks it. The smallest set is skipped by
     * reference, so it is never asked about its own members.
     */
    private static Set<IListElement<?>> intersectWithOriginalCheckOrder(
            List<Set<IListElement<?>>> searchResults
    ) {
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = identitySet();
        for (IListElement<?> candidate : smallest) {
            boolean matchesEverySet = true;
            for (Set<IListElement<?>> set : searchResults) {
                // If the same set object appears twice and is the smallest, both occurrences are
                // skipped. That changes nothing, because every candidate already comes from that
                // set.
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
     * Compares intersectSerial with legacySerialIntersection on the three createSets sets. The
     * legacy result serves as the reference.
     */
    private static void runSerialIntersectionScenario(int elementCount) {
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        Set<IListElement<?>> expected = legacySerialIntersection(sets);
        // Two untimed warm-up rounds of each variant come before the samples.
        for (int i = 0; i < 2; i++) {
            measureDirectSerialIntersection(sets, expected);
            measureLegacySerialIntersection(sets, expected);
        }
        ArrayList<Long> directNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> legacyNanos = new ArrayList<>(MEASURED_RUNS);
        for (int i = 0; i < MEASURED_RUNS; i++) {
            if ((i & 1) == 0) {
                directNanos.add(measureDirectSerialIntersection(sets, expected));
                legacyNanos.add(measureLegacySerialIntersection(sets, expected));
            } else {
                legacyNanos.add(measureLegacySerialIntersection(sets, expected));
                directNanos.add(measureDirectSerialIntersection(sets, expected));
            }
        }
        double directMedian = medianMillis(directNanos);
        double legacyMedian = medianMillis(legacyNanos);
        // Positive when intersectSerial beat the legacy copy-and-retain approach. A zero legacy
        // median reports 0.
        double changePercent = legacyMedian == 0.0D ? 0.0D : ((legacyMedian - directMedian) * 100.0D / legacyMedian);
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
     * Compares SortedCandidateReuse.reuseIfSubset with plainly sorting the candidates by created
     * index; reuseIfSubset is given the full created-order list and its index. Candidates are the
     * even-indexed half of the elements in shuffled order, so a correct result lists the elements
     * with created indices 0, 2, 4 and so on.
     */
    private static void runSubsetSortScenario(int elementCount) {
        int candidateCount = elementCount / 2;
        // Below 512 candidates the scenario is skipped. Every entry of ELEMENT_COUNTS gives at
        // least 8,192 candidates, so the per-size loop always runs it.
        if (candidateCount < 512) {
            return;
        }
        ArrayList<IListElement<?>> previousSorted = new ArrayList<>(elementCount);
        ArrayList<IListElement<?>> candidates = new ArrayList<>(candidateCount);
        for (int i = 0; i < elementCount; i++) {
            IListElement<?> element = new BenchmarkElement(i);
            previousSorted.add(element);
            if ((i & 1) == 0) {
                candidates.add(element);
            }
        }
        // Shuffling with a size-dependent seed makes the candidate order reproducible but
        // unsorted, so both variants must really reorder.
        Collections.shuffle(candidates, new Random(4_867_401L + elementCount));
        // The index is built once, outside every timed span, so samples measure only the copy and
        // the reuse call.
        IListElement<?>[] previousByCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(previousSorted);
        ArrayList<IListElement<?>> expected = new ArrayList<>(candidates);
        expected.sort(CREATED_INDEX_ORDER);

        for (int i = 0; i < 2; i++) {
            measureSubsetReuse(previousSorted, previousByCreatedIndex, candidates, expected);
            measureSubsetSort(candidates, expected);
        }

        ArrayList<Long> reuseNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> sortNanos = new ArrayList<>(MEASURED_RUNS);
        // Samples alternate which variant runs first, as in the other scenarios.
        for (int i = 0; i < MEASURED_RUNS; i++) {
            if ((i & 1) == 0) {
                reuseNanos.add(measureSubsetReuse(previousSorted, previousByCreatedIndex, candidates, expected));
                sortNanos.add(measureSubsetSort(candidates, expected));
            } else {
                sortNanos.add(measureSubsetSort(candidates, expected));
                reuseNanos.add(measureSubsetReuse(previousSorted, previousByCreatedIndex, candidates, expected));
            }
        }
        double reuseMedian = medianMillis(reuseNanos);
        double sortMedian = medianMillis(sortNanos);
        // Positive when reuse beat the plain sort; a zero sort median reports 0.
        double changePercent = sortMedian == 0.0D ? 0.0D : ((sortMedian - reuseMedian) * 100.0D / sortMedian);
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
     * Sweeps candidate counts and previous-list sizes to compare reuse with sorting at each point.
     * With 65,536 elements, maxCandidates is min(32,768, 32,768) = 32,768, so all eight sizes run;
     * a smaller elementCount would drop the larger sizes.
     */
    private static void runSubsetSortCrossoverScenario(int elementCount) {
        int maxCandidates = Math.min(elementCount / 2, 32_768);
        int[] sizes = {256, 512, 1_024, 2_048, 4_096, 8_192, 16_384, 32_768};
        int[] previousSizeMultipliers = {1, 2, 4};
        for (int candidateCount : sizes) {
            if (candidateCount > maxCandidates) {
                continue;
            }
            for (int previousSizeMultiplier : previousSizeMultipliers) {
                // The previous list is the multiplier times as long as the candidate list, and
                // every multiplier-th element becomes a candidate, so the candidate count stays
                // exact. For example, 1,024 candidates with multiplier 4 means 4,096 previous
                // elements, with candidates at indices 0, 4, … 4,092.
                int previousCount = candidateCount * previousSizeMultiplier;
                ArrayList<IListElement<?>> previousSorted = new ArrayList<>(previousCount);
                ArrayList<IListElement<?>> candidates = new ArrayList<>(candidateCount);
                for (int i = 0; i < previousCount; i++) {
                    IListElement<?> element = new BenchmarkElement(i);
                    previousSorted.add(element);
                    if ((i % previousSizeMultiplier) == 0) {
                        candidates.add(element);
                    }
                }
                // The seed mixes the candidate count and the multiplier, so each grid point gets
                // its own reproducible shuffle.
                Collections.shuffle(candidates, new Random(4_851_026_967_930_033_733L + candidateCount + previousSizeMultiplier));
                IListElement<?>[] previousByCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(previousSorted);
                ArrayList<IListElement<?>> expected = new ArrayList<>(candidates);
                expected.sort(CREATED_INDEX_ORDER);
                for (int i = 0; i < 2; i++) {
                    // Passes 1 as minimumCandidates, unlike the four-argument overload used by
                    // runSubsetSortScenario.
                    measureSubsetReuse(
                            previousSorted,
                            previousByCreatedIndex,
                            candidates,
                            expected,
                            1
                    );
                    measureSubsetSort(candidates, expected);
                }
                ArrayList<Long> reuseNanos = new ArrayList<>(MEASURED_RUNS);
                ArrayList<Long> sortNanos = new ArrayList<>(MEASURED_RUNS);
                for (int i = 0; i < MEASURED_RUNS; i++) {
                    if ((i & 1) == 0) {
                        reuseNanos.add(measureSubsetReuse(
                                previousSorted,
                                previousByCreatedIndex,
                                candidates,
                                expected,
                                1
                        ));
                        sortNanos.add(measureSubsetSort(candidates, expected));
                    } else {
                        sortNanos.add(measureSubsetSort(candidates, expected));
                        reuseNanos.add(measureSubsetReuse(
                                previousSorted,
                                previousByCreatedIndex,
                                candidates,
                                expected,
                                1
                        ));
                    }
                }
                double reuseMedian = medianMillis(reuseNanos);
                double sortMedian = medianMillis(sortNanos);
                double changePercent = sortMedian == 0.0D ? 0.0D : ((sortMedian - reuseMedian) * 100.0D / sortMedian);
                // matchRatio is the share of the previous list that the candidates make up, e.g.
                // 1/2 when every other element is a candidate.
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
     * Compares intersectWithDefaultResultCapacity with intersectSerial on one million elements;
     * the first builds its result in an identity set of default initial size. The intersectSerial
     * result is the reference and is logged as the sampled side.
     */
    private static void runResultCapacityScenario(int elementCount) {
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(sets);
        // Three untimed warm-up rounds, then alternating timed samples.
        for (int i = 0; i < 3; i++) {
            measureDefaultCapacityIntersection(sets, expected);
            measureSampledCapacityIntersection(sets, expected);
        }
        ArrayList<Long> defaultTimes = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> sampledTimes = new ArrayList<>(MEASURED_RUNS);
        for (int i = 0; i < MEASURED_RUNS; i++) {
            if ((i & 1) == 0) {
                defaultTimes.add(measureDefaultCapacityIntersection(sets, expected));
                sampledTimes.add(measureSampledCapacityIntersection(sets, expected));
            } else {
                sampledTimes.add(measureSampledCapacityIntersection(sets, expected));
                defaultTimes.add(measureDefaultCapacityIntersection(sets, expected));
            }
        }
        double defaultMedian = medianMillis(defaultTimes);
        double sampledMedian = medianMillis(sampledTimes);
        double change = defaultMedian == 0.0D ? 0.0D : ((defaultMedian - sampledMedian) * 100.0D / defaultMedian);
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

    /**
     * Times one default-capacity intersection, checksum pass included. There is no repeat loop
     * here, so each sample is a single call.
     */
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

    /**
     * Times one intersectSerial call under the same conditions as
     * measureDefaultCapacityIntersection.
     */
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
     * Checks candidates from the smallest set against the remaining sets in ascending size order,
     * so a set with fewer members, which usually rejects more candidates, is asked first. The
     * result starts as a default-size identity set and grows as matches are added.
     */
    private static Set<IListElement<?>> intersectWithDefaultResultCapacity(List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        // Sized one below the list length because the smallest set is left out of the checks.
        ArrayList<Set<IListElement<?>>> checks = new ArrayList<>(searchResults.size() - 1);
        for (Set<IListElement<?>> set : searchResults) {
            if (set != smallest) {
                checks.add(set);
            }
        }
        checks.sort(java.util.Comparator.comparingInt(Set::size));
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
     * Times the one-set case: SearchIntersection.intersect, logged as the rewired path, against
     * intersectSerial, logged as the copy. The input is the even set from createSets, which holds
     * elementCount / 2 elements, e.g. 8,192 for 16,384.
     */
    private static void runSingleSetScenario(int elementCount) {
        Set<IListElement<?>> input = createSets(elementCount).get(0);
        List<Set<IListElement<?>>> searchResults = List.of(input);
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(searchResults);
        for (int i = 0; i < 2; i++) {
            measureSingleSetFastPath(searchResults, expected);
            measureSingleSetCopy(searchResults, expected);
        }
        ArrayList<Long> fastPathNanos = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> copyNanos = new ArrayList<>(MEASURED_RUNS);
        for (int i = 0; i < MEASURED_RUNS; i++) {
            if ((i & 1) == 0) {
                fastPathNanos.add(measureSingleSetFastPath(searchResults, expected));
                copyNanos.add(measureSingleSetCopy(searchResults, expected));
            } else {
                copyNanos.add(measureSingleSetCopy(searchResults, expected));
                fastPathNanos.add(measureSingleSetFastPath(searchResults, expected));
            }
        }
        double fastPathMedian = medianMillis(fastPathNanos);
        double copyMedian = medianMillis(copyNanos);
        double changePercent = copyMedian == 0.0D ? 0.0D : ((copyMedian - fastPathMedian) * 100.0D / copyMedian);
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
     * Uses MEASURED_RUNS as the sample count.
     */
    private static void runScenario(int elementCount) {
        runScenario(elementCount, MEASURED_RUNS);
    }

    /**
     * Times SearchIntersection.intersect with a parallelism cap of 8 against intersectSerial. The
     * serial result is the reference.
     */
    private static void runScenario(int elementCount, int measuredRuns) {
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(sets);

        // Warm-up calls discard their results and are not checked.
        for (int i = 0; i < 2; i++) {
            SearchIntersection.intersect(sets);
            SearchIntersection.intersectSerial(sets);
        }

        ArrayList<Long> parallelNanos = new ArrayList<>(measuredRuns);
        ArrayList<Long> serialNanos = new ArrayList<>(measuredRuns);
        for (int i = 0; i < measuredRuns; i++) {
            if ((i & 1) == 0) {
                parallelNanos.add(measureParallel(sets, expected));
                serialNanos.add(measureSerial(sets, expected));
            } else {
                serialNanos.add(measureSerial(sets, expected));
                parallelNanos.add(measureParallel(sets, expected));
            }
        }

        double parallelMedian = medianMillis(parallelNanos);
        double serialMedian = medianMillis(serialNanos);
        double changePercent = serialMedian == 0.0D ? 0.0D : ((serialMedian - parallelMedian) * 100.0D / serialMedian);
        // The logged route is qapi only when SearchDiagnostics.parallelEnabled() is true and the
        // smallest set has at least 4,000,000 elements. createSets makes the smallest set half of
        // elementCount at these sizes, so every size in ELEMENT_COUNTS logs serial-fallback; the
        // largest, 240,000, gives 120,000.
        String route = SearchDiagnostics.parallelEnabled()
                && findSmallest(sets).size() >= 4_000_000
                ? "qapi"
                : "serial-fallback";
        // candidates is read from the first set, which is the even set; at these sizes that is
        // also the smallest set.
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
     * Times the forced parallel path at each worker count and compares each median with one serial
     * median. Every count gets two warm-up calls before any sampling starts.
     */
    private static void runParallelismSweep(int elementCount) {
        List<Set<IListElement<?>>> sets = createSets(elementCount);
        Set<IListElement<?>> expected = SearchIntersection.intersectSerial(sets);
        int[] workerCounts = {1, 2, 4, 8, 12, 15};
        for (int workers : workerCounts) {
            for (int i = 0; i < 2; i++) {
                measureForcedParallel(sets, expected, workers);
            }
        }

        ArrayList<ArrayList<Long>> times = new ArrayList<>(workerCounts.length);
        for (int ignored : workerCounts) {
            times.add(new ArrayList<>(9));
        }
        // Nine samples per worker count, with the counts visited forward on even samples and
        // backward on odd ones. Sample 0 runs 1, 2, 4, 8, 12, 15 and sample 1 runs 15, 12, 8, 4,
        // 2, 1, so the run order reverses between samples.
        for (int sample = 0; sample < 9; sample++) {
            for (int position = 0; position < workerCounts.length; position++) {
                int index = (sample & 1) == 0 ? position : workerCounts.length - 1 - position;
                times.get(index).add(measureForcedParallel(sets, expected, workerCounts[index]));
            }
        }

        // The serial median is taken after all parallel samples, from nine consecutive serial runs
        // with no interleaving.
        double serialMedian = medianSerialIntersection(sets, expected);
        for (int i = 0; i < workerCounts.length; i++) {
            double median = medianMillis(times.get(i));
            double changePercent = serialMedian == 0.0D ? 0.0D : ((serialMedian - median) * 100.0D / serialMedian);
            LOGGER.info(
                    "JEI Rewired QAPI worker sweep: elements={} candidates={} workers={} serialMedian={}ms parallelMedian={}ms change={}% correctness=passed",
                    elementCount,
                    findSmallest(sets).size(),
                    workerCounts[i],
                    format(serialMedian),
                    format(median),
                    format(changePercent)
            );
        }
    }

    /**
     * Median of nine serial runs; with nine samples, medianMillis picks the fifth smallest.
     */
    private static double medianSerialIntersection(
            List<Set<IListElement<?>>> sets,
            Set<IListElement<?>> expected
    ) {
        ArrayList<Long> times = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            times.add(measureSerial(sets, expected));
        }
        return medianMillis(times);
    }

    /**
     * Builds three sets over fresh elements 0 to elementCount − 1: even indices, indices not
     * divisible by 3, and indices not divisible by 5. Their intersection is the even indices
     * divisible by neither 3 nor 5. For elementCount 30 that is 2, 4, 8, 14, 16, 22, 26 and 28,
     * and the even set of 15 elements is the smallest set.
     */
    private static List<Set<IListElement<?>>> createSets(int elementCount) {
        Set<IListElement<?>> even = identitySet();
        Set<IListElement<?>> notDivisibleByThree = identitySet();
        Set<IListElement<?>> notDivisibleByFive = identitySet();
        for (int i = 0; i < elementCount; i++) {
            IListElement<?> element = new BenchmarkElement(i);
            if ((i & 1) == 0) {
                even.add(element);
            }
            if ((i % 3) != 0) {
                notDivisibleByThree.add(element);
            }
            if ((i % 5) != 0) {
                notDivisibleByFive.add(element);
            }
        }
        // Fixed order, with the even set first; runScenario reads the first entry as the candidate
        // count.
        return List.of(even, notDivisibleByThree, notDivisibleByFive);
    }

    /**
     * Uses a default cap of 8 for the parallel path.
     */
    private static long measureParallel(List<Set<IListElement<?>>> sets, Set<IListElement<?>> expected) {
        return measureParallel(sets, expected, 8);
    }

    /**
     * Times SearchIntersection.intersect with the given cap. The checksum pass runs inside the
     * timed span, so each variant pays for one full iteration of its result.
     */
    private static long measureParallel(
            List<Set<IListElement<?>>> sets,
            Set<IListElement<?>> expected,
            int maxParallelism
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersect(sets, maxParallelism);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - start;
        // Both identity membership and the identity-hash sum must match. A mismatch aborts the
        // whole run with an exception instead of logging a time.
        if (!sameIdentityMembers(result, expected) || checksum != consume(expected)) {
            throw new IllegalStateException("QAPI intersection did not match the JEI serial result");
        }
        return elapsed;
    }

    /**
     * Same as measureParallel, but goes through intersectForBenchmark; the sweep uses it for every
     * worker count.
     */
    private static long measureForcedParallel(
            List<Set<IListElement<?>>> sets,
            Set<IListElement<?>> expected,
            int maxParallelism
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectForBenchmark(sets, maxParallelism);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - start;
        if (!sameIdentityMembers(result, expected) || checksum != consume(expected)) {
            throw new IllegalStateException("Forced QAPI intersection did not match the JEI serial result");
        }
        return elapsed;
    }

    /**
     * Times intersectSerial. Used by runScenario and by medianSerialIntersection.
     */
    private static long measureSerial(List<Set<IListElement<?>>> sets, Set<IListElement<?>> expected) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectSerial(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - start;
        if (!sameIdentityMembers(result, expected) || checksum != consume(expected)) {
            throw new IllegalStateException("Serial JEI intersection differed from the expected identity set");
        }
        return elapsed;
    }

    private static long measureDirectSerialIntersection(
            List<Set<IListElement<?>>> sets,
            Set<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectSerial(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - start;
        verifySet(result, expected, checksum);
        return elapsed;
    }

    /**
     * Times the legacy copy-and-retain intersection with the same checks as the direct variant.
     */
    private static long measureLegacySerialIntersection(
            List<Set<IListElement<?>>> sets,
            Set<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = legacySerialIntersection(sets);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - start;
        verifySet(result, expected, checksum);
        return elapsed;
    }

    /**
     * Reference intersection. It copies the smallest set into a fresh identity set, then keeps
     * only members of each other set. Empty input returns an empty set, and retainAll is skipped
     * once the result is empty, so later sets are not scanned.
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
     * Returns the first set with the fewest elements; on a tie the earlier set wins. The list must
     * not be empty, because sets.get(0) is read before any check.
     */
    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> sets) {
        Set<IListElement<?>> smallest = sets.get(0);
        for (int i = 1; i < sets.size(); i++) {
            if (sets.get(i).size() < smallest.size()) {
                smallest = sets.get(i);
            }
        }
        return smallest;
    }

    /**
     * Times SearchIntersection.intersect on the one-set list.
     */
    private static long measureSingleSetFastPath(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersect(searchResults);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - start;
        verifySingleSet(result, expected, checksum);
        return elapsed;
    }

    /**
     * Times intersectSerial on the same one-set list.
     */
    private static long measureSingleSetCopy(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        Set<IListElement<?>> result = SearchIntersection.intersectSerial(searchResults);
        long checksum = consume(result);
        long elapsed = System.nanoTime() - start;
        verifySingleSet(result, expected, checksum);
        return elapsed;
    }

    /**
     * Times copying the shuffled candidates and handing the copy to reuseIfSubset. The copy sits
     * inside the timed span, matching measureSubsetSort, which also copies before sorting.
     */
    private static long measureSubsetReuse(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates,
            List<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        // A fresh copy on each run leaves the shared candidates list shuffled for later samples
        // and for the other variant.
        ArrayList<IListElement<?>> current = copyCandidates(candidates);
        List<IListElement<?>> result = SortedCandidateReuse.reuseIfSubset(
                previousSorted,
                previousByCreatedIndex,
                current
        );
        long elapsed = System.nanoTime() - start;
        verifyOrdered(result, expected);
        return elapsed;
    }

    /**
     * Forwards minimumCandidates to reuseIfSubset; otherwise the same as the four-argument
     * overload.
     */
    private static long measureSubsetReuse(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates,
            List<IListElement<?>> expected,
            int minimumCandidates
    ) {
        long start = System.nanoTime();
        ArrayList<IListElement<?>> current = copyCandidates(candidates);
        List<IListElement<?>> result = SortedCandidateReuse.reuseIfSubset(
                previousSorted,
                previousByCreatedIndex,
                current,
                minimumCandidates
        );
        long elapsed = System.nanoTime() - start;
        verifyOrdered(result, expected);
        return elapsed;
    }

    private static long measureSubsetSort(
            List<IListElement<?>> candidates,
            List<IListElement<?>> expected
    ) {
        long start = System.nanoTime();
        // Sorting the copy in place leaves candidates shuffled for the next sample.
        ArrayList<IListElement<?>> result = copyCandidates(candidates);
        result.sort(CREATED_INDEX_ORDER);
        long elapsed = System.nanoTime() - start;
        verifyOrdered(result, expected);
        return elapsed;
    }

    /**
     * Copies element by element into an ArrayList sized to the input, giving each timed variant
     * its own mutable list.
     */
    private static ArrayList<IListElement<?>> copyCandidates(List<IListElement<?>> candidates) {
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        for (IListElement<?> candidate : candidates) {
            result.add(candidate);
        }
        return result;
    }

    /**
     * Requires the same length and the same object at every position, so distinct objects in the
     * right order would still fail. A null result is reported as a size mismatch.
     */
    private static void verifyOrdered(List<IListElement<?>> actual, List<IListElement<?>> expected) {
        if (actual == null || actual.size() != expected.size()) {
            throw new IllegalStateException("Sorted subset did not match the baseline size");
        }
        for (int i = 0; i < actual.size(); i++) {
            if (actual.get(i) != expected.get(i)) {
                throw new IllegalStateException("Sorted subset changed JEI ordering");
            }
        }
    }

    /**
     * Sums System.identityHashCode over the set. The loop forces a full pass over the result
     * inside the timed span. The sum does not depend on iteration order, so it can be compared
     * with the expected set's sum.
     */
    private static long consume(Set<IListElement<?>> elements) {
        long checksum = 0L;
        for (IListElement<?> element : elements) {
            checksum += System.identityHashCode(element);
        }
        return checksum;
    }

    /**
     * Fails on a size, identity-membership or checksum mismatch between the one-set result and the
     * expected set.
     */
    private static void verifySingleSet(
            Set<IListElement<?>> actual,
            Set<IListElement<?>> expected,
            long checksum
    ) {
        if (actual.size() != expected.size()
                || !sameIdentityMembers(actual, expected)
                || checksum != consume(expected)) {
            throw new IllegalStateException("Single-token result differed from the JEI set");
        }
    }

    /**
     * Same three checks as verifySingleSet, with a message for the multi-set scenarios.
     */
    private static void verifySet(
            Set<IListElement<?>> actual,
            Set<IListElement<?>> expected,
            long checksum
    ) {
        if (actual.size() != expected.size()
                || !sameIdentityMembers(actual, expected)
                || checksum != consume(expected)) {
            throw new IllegalStateException("Intersection result differed from the JEI identity set");
        }
    }

    /**
     * Two sets have the same members when their sizes match and every member of left is in right.
     * Membership uses right's own contains, which for the identity sets built here compares
     * references.
     */
    private static boolean sameIdentityMembers(
            Set<IListElement<?>> left,
            Set<IListElement<?>> right
    ) {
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
     * A set backed by IdentityHashMap compares members with == and hashes them with
     * System.identityHashCode, ignoring any equals or hashCode override.
     */
    private static Set<IListElement<?>> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Sorts the list in place and returns the element at index size / 2, converted to
     * milliseconds. Five samples give index 2 and nine give index 4; an even count would take the
     * upper of the two middle values, and an empty list throws IndexOutOfBoundsException.
     */
    private static double medianMillis(List<Long> nanos) {
        nanos.sort(Long::compareTo);
        return nanos.get(nanos.size() / 2) / 1_000_000.0D;
    }

    /**
     * Locale.ROOT keeps a period as the decimal separator whatever the default locale, so 1.23456
     * becomes "1.235".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Minimal list element whose only meaningful state is its created index. Set membership
     * depends on identity, not on the index, so elements from different createSets calls never
     * match each other even at equal indices.
     */
    private static final class BenchmarkElement implements IListElement<Object> {
        private final int index;

        private BenchmarkElement(int index) {
            this.index = index;
        }

        /**
         * Returns null; the benchmarks never read the ingredient.
         */
        public ITypedIngredient<Object> getTypedIngredient() {
            return null;
        }

        /**
         * Always 0, and setSortedIndex discards its argument, so every ordering here depends only
         * on getCreatedIndex.
         */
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

        /**
         * Always visible; setVisible ignores its argument.
         */
        @Override
        public boolean isVisible() {
            return true;
        }

        public void setVisible(boolean visible) {
        }
    }
}
