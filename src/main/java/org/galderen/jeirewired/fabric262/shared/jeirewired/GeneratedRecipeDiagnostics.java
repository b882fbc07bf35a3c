package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-thread profiling of one generated-recipe run, enabled by a system property. A run lives from
 * begin() to finish() on the same thread.
 */
public final class GeneratedRecipeDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final boolean ENABLED = Boolean.getBoolean("jeirewired.profileGeneratedRecipes");
    // Kill switch for the generated-recipe candidate prefilter.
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

    public static void begin(String kind) {
        // Replaces any run already active on this thread.
        ACTIVE.set(new Run(kind, System.nanoTime()));
    }

    public static void recordMenuUpdate(boolean suppressed) {
        if (!ENABLED) {
            return;
        }
        Run run = ACTIVE.get();
        if (run != null) {
            run.menuUpdates++;
            if (suppressed) {
                run.suppressedMenuUpdates++;
            }
        }
    }

    public static void recordRepresentative(boolean kept) {
        if (!ENABLED) {
            return;
        }
        Run run = ACTIVE.get();
        if (run != null) {
            if (kept) {
                run.compatiblePairsKept++;
            } else {
                run.compatibilityChecksSkipped++;
            }
        }
    }

    /**
     * The stream is always consumed into a list. isSkipped is evaluated only while profiling a
     * run.
     */
    public static <T> List<T> enchantments(Stream<T> values, Predicate<? super T> isSkipped) {
        List<T> snapshot = values.toList();
        Run run = ACTIVE.get();
        if (!ENABLED || run == null) {
            return snapshot;
        }
        for (T value : snapshot) {
            if (!isSkipped.test(value)) {
                run.activeEnchantments++;
            }
        }
        return snapshot;
    }

    /**
     * Without profiling this delegates to the plain filter. FILTER_ENABLED is not checked here.
     */
    public static <T> List<T> candidates(Stream<T> values, Predicate<? super T> accepted) {
        Run run = ACTIVE.get();
        if (!ENABLED || run == null) {
            return GeneratedRecipeCandidateFilter.filter(values, accepted);
        }
        long started = System.nanoTime();
        // peek counts every registry item, including rejected ones.
        List<T> result = values.peek(value -> run.registryItems++)
                .filter(value -> {
                    boolean keep = accepted.test(value);
                    if (keep) {
                        run.candidateItems++;
                    }
                    return keep;
                })
                .toList();
        // Overwrites rather than adds, so only the last call's timing is reported.
        run.filterNanos = System.nanoTime() - started;
        return result;
    }

    public static <T> List<T> baseline(Stream<T> values) {
        Run run = ACTIVE.get();
        if (!ENABLED || run == null) {
            return values.toList();
        }
        run.baseline = true;
        long started = System.nanoTime();
        List<T> result = values.peek(value -> run.registryItems++).toList();
        run.filterNanos = System.nanoTime() - started;
        return result;
    }

    /**
     * Logs whenever a run was begun, even with profiling off. In that case every counter is still
     * zero.
     */
    public static void finish(int generatedRecipes) {
        Run run = ACTIVE.get();
        if (run == null) return;
        ACTIVE.remove();
        long elapsedNanos = System.nanoTime() - run.startedNanos;
        String candidateCount = run.baseline ? "not-measured" : Integer.toString(run.candidateItems);
        // Reference cost is one check per active enchantment per registry item, while prefilter
        // mode counts one per item. For example, 40 enchantments and 1,000 items give 40,000
        // versus 1,000 checks, so 39,000 are avoided (97.5%). The long cast keeps the product from
        // overflowing int.
        long referenceChecks = (long) run.activeEnchantments * run.registryItems;
        long selectedChecks = run.baseline ? referenceChecks : run.registryItems;
        double reductionPercent = referenceChecks == 0L
                ? 0.0D
                : ((referenceChecks - selectedChecks) * 100.0D) / referenceChecks;
        // Mode is "baseline", then "prefilter+representative" if any representative was recorded,
        // else "prefilter".
        LOGGER.info(
                "Generated {} recipes: mode={} registryItems={} candidateItems={} activeEnchantments={} estimatedEnchantabilityChecks={} estimatedChecksAvoided={} estimatedReductionPct={} compatiblePairsKept={} compatibilityChecksSkipped={} menuUpdatesObserved={} menuUpdatesAvoided={} filterMs={} totalMs={} recipes={}",
                run.kind,
                run.baseline ? "baseline" : run.compatiblePairsKept + run.compatibilityChecksSkipped > 0 ? "prefilter+representative" : "prefilter",
                run.registryItems,
                candidateCount,
                run.activeEnchantments,
                selectedChecks,
                referenceChecks - selectedChecks,
                reductionPercent,
                run.compatiblePairsKept,
                run.compatibilityChecksSkipped,
                run.menuUpdates,
                run.suppressedMenuUpdates,
                run.filterNanos / 1_000_000.0D,
                elapsedNanos / 1_000_000.0D,
                generatedRecipes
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
