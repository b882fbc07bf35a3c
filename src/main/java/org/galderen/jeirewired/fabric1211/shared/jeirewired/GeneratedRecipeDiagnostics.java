package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GeneratedRecipeDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Both flags are read once from system properties when the class loads. The filter is on
     * unless explicitly disabled.
     */
    private static final boolean ENABLED = Boolean.getBoolean("jeirewired.profileGeneratedRecipes");
    private static final boolean FILTER_ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedRecipeFilter");
    private static final ThreadLocal<Run> ACTIVE = new ThreadLocal<>();

    private GeneratedRecipeDiagnostics() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static boolean filterEnabled() {
        return FILTER_ENABLED;
    }

    public static void begin() {
        begin("grindstone disenchant");
    }

    /**
     * Replaces any run already active on this thread.
     */
    public static void begin(String kind) {
        ACTIVE.set(new Run(kind, System.nanoTime()));
    }

    public static void recordMenuUpdate(boolean suppressed) {
        if (ENABLED) {
            Run run = ACTIVE.get();
            if (run != null) {
                run.menuUpdates++;
                if (suppressed) {
                    run.suppressedMenuUpdates++;
                }
            }
        }
    }

    public static void recordRepresentative(boolean kept) {
        if (ENABLED) {
            Run run = ACTIVE.get();
            if (run != null) {
                if (kept) {
                    run.compatiblePairsKept++;
                } else {
                    run.compatibilityChecksSkipped++;
                }
            }
        }
    }

    /**
     * The stream is always consumed into a list. Items are counted only while profiling a run.
     */
    public static <T> List<T> enchantments(Stream<T> items, Predicate<? super T> isSkipped) {
        List<T> collected = items.toList();
        Run run = ACTIVE.get();
        if (ENABLED && run != null) {
            for (T item : collected) {
                if (!isSkipped.test(item)) {
                    run.activeEnchantments++;
                }
            }
        }
        return collected;
    }

    public static <T> List<T> candidates(Stream<T> items, Predicate<? super T> isCandidate) {
        Run run = ACTIVE.get();
        if (!ENABLED || run == null) {
            return GeneratedRecipeCandidateFilter.filter(items, isCandidate);
        }

        // When profiling, peek counts every registry item before filtering. filterNanos is
        // overwritten, not added to.
        long start = System.nanoTime();
        List<T> candidates = items
            .peek(ignored -> run.registryItems++)
            .filter(item -> {
                boolean candidate = isCandidate.test(item);
                if (candidate) {
                    run.candidateItems++;
                }
                return candidate;
            })
            .toList();
        run.filterNanos = System.nanoTime() - start;
        return candidates;
    }

    public static <T> List<T> baseline(Stream<T> items) {
        Run run = ACTIVE.get();
        if (!ENABLED || run == null) {
            return items.toList();
        }
        run.baseline = true;
        long start = System.nanoTime();
        List<T> collected = items.peek(ignored -> run.registryItems++).toList();
        run.filterNanos = System.nanoTime() - start;
        return collected;
    }

    /**
     * Logs whenever begin ran on this thread, even with profiling off; the counters are then zero.
     */
    public static void finish(int recipes) {
        Run run = ACTIVE.get();
        if (run == null) {
            return;
        }
        ACTIVE.remove();

        long totalNanos = System.nanoTime() - run.startedNanos;
        String candidateText = run.baseline ? "not-measured" : Integer.toString(run.candidateItems);
        // Example: 10 active enchantments × 1,000 registry items gives 10,000 estimated checks.
        // The prefilter path estimates 1,000, so 9,000 are avoided, a 90% reduction. Multiplying
        // as long avoids int overflow.
        long baselineEstimate = (long) run.activeEnchantments * run.registryItems;
        long measuredEstimate = run.baseline ? baselineEstimate : (long) run.registryItems;
        // A zero baseline reports 0 instead of dividing by zero. Baseline mode always reports 0.
        double reduction = baselineEstimate == 0L
            ? 0.0
            : ((double) (baselineEstimate - measuredEstimate) * 100.0) / baselineEstimate;
        boolean representativeFilter = run.compatiblePairsKept + run.compatibilityChecksSkipped > 0;
        String strategy = run.baseline
            ? "baseline"
            : representativeFilter ? "prefilter+representative" : "prefilter";
        LOGGER.info(
            "Generated {} recipes: mode={} registryItems={} candidateItems={} activeEnchantments={} estimatedEnchantabilityChecks={} estimatedChecksAvoided={} estimatedReductionPct={} compatiblePairsKept={} compatibilityChecksSkipped={} menuUpdatesObserved={} menuUpdatesAvoided={} filterMs={} totalMs={} recipes={}",
            run.kind,
            strategy,
            run.registryItems,
            candidateText,
            run.activeEnchantments,
            measuredEstimate,
            baselineEstimate - measuredEstimate,
            reduction,
            run.compatiblePairsKept,
            run.compatibilityChecksSkipped,
            run.menuUpdates,
            run.suppressedMenuUpdates,
            run.filterNanos / 1_000_000.0,
            totalNanos / 1_000_000.0,
            recipes
        );
    }

    private static final class Run {
        private final String kind;
        private final long startedNanos;
        private int registryItems;
        private int candidateItems;
        private int activeEnchantments;
        private long filterNanos;
        private boolean baseline;
        private int menuUpdates;
        private int suppressedMenuUpdates;
        private int compatiblePairsKept;
        private int compatibilityChecksSkipped;

        private Run(String kind, long startedNanos) {
            this.kind = kind;
            this.startedNanos = startedNanos;
        }
    }
}
