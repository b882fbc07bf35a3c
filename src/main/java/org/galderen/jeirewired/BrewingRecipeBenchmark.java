/*
 * A standalone program that times two brewing-recipe tasks and logs the medians. The first task is
 * finding the stored recipe equal to a candidate, done by a linear stream scan against
 * BrewingRecipeIndex.find. The second is paired add and remove updates, done by rebuilding
 * immutable copies against updating the index in place. main builds synthetic recipes, warms both
 * paths up, then times RUNS rounds of REPEATS calls each. Every round checks that both lookups
 * return the same list instance, and any mismatch throws. After logging the lookup result, main
 * runs the mutation benchmark the same way.
 */
package org.galderen.jeirewired;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BrewingRecipeBenchmark {

    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    private static final int RUNS = 9;
    private static final int REPEATS = 20;

    private BrewingRecipeBenchmark() {
    }

    public static void main(String[] args) {
        // With no argument, 50,000 recipes are built; otherwise the first argument is parsed as an
        // int. The count must be at least 1, because the last list element is fetched two lines
        // below.
        int recipeCount = args.length == 0 ? 50_000 : Integer.parseInt(args[0]);
        List<IJeiBrewingRecipe> recipes = new ArrayList<>(recipeCount);
        for (int i = 0; i < recipeCount; i++) {
            recipes.add(new BenchmarkRecipe(i));
        }
        // The candidate is a separate object equal to the last recipe, since equality is by id.
        // The scan must therefore walk the whole list before it matches, and both methods must
        // return the list's own instance rather than the candidate.
        BenchmarkRecipe candidate = new BenchmarkRecipe(recipeCount - 1);
        IJeiBrewingRecipe expected = recipes.get(recipeCount - 1);

        // Warm-up rounds let the JIT compile both paths before timing. The first indexed call also
        // builds the index snapshot for this list, so the timed calls see an unchanged list and
        // measure lookups only.
        for (int i = 0; i < 3; i++) {
            scan(recipes, candidate);
            indexed(recipes, candidate);
        }

        List<Long> scanNanos = new ArrayList<>(RUNS);
        List<Long> indexNanos = new ArrayList<>(RUNS);
        for (int run = 0; run < RUNS; run++) {
            long started = System.nanoTime();
            IJeiBrewingRecipe scanResult = null;
            for (int repeat = 0; repeat < REPEATS; repeat++) {
                scanResult = scan(recipes, candidate);
            }
            // Records the mean per call by integer division; for example, 20 scans taking
            // 4,000,000 ns in total add 200,000 ns.
            scanNanos.add((System.nanoTime() - started) / REPEATS);

            started = System.nanoTime();
            IJeiBrewingRecipe indexResult = null;
            for (int repeat = 0; repeat < REPEATS; repeat++) {
                indexResult = indexed(recipes, candidate);
            }
            indexNanos.add((System.nanoTime() - started) / REPEATS);
            // Compared by identity, so returning an equal but different object also fails the run.
            if (scanResult != expected || indexResult != expected) {
                throw new IllegalStateException("Brewing lookup changed the matched recipe");
            }
        }

        double scanMedian = medianMillis(scanNanos);
        double indexMedian = medianMillis(indexNanos);
        // Percentage saved relative to the scan; for example, scan 2.0 ms and index 0.5 ms gives
        // 75.000. A zero scan median reports 0 rather than dividing by zero.
        double change = scanMedian == 0.0D ? 0.0D : (scanMedian - indexMedian) * 100.0D / scanMedian;
        LOGGER.info(
                "JEI Rewired brewing lookup bench: recipes={} scanMedian={}ms indexedMedian={}ms change={}% correctness=passed",
                recipeCount,
                format(scanMedian),
                format(indexMedian),
                format(change)
        );
        benchmarkMutationCost(recipeCount);
    }

    private static void benchmarkMutationCost(int recipeCount) {
        // One add/remove pair per 4,096 recipes, clamped to 1..32. For example, 50,000 recipes
        // gives 12 pairs, anything under 8,192 gives 1, and 131,072 or more gives 32.
        int mutations = Math.min(32, Math.max(1, recipeCount / 4096));
        for (int i = 0; i < 2; i++) {
            measureCopyOnWriteMutations(recipeCount, mutations);
            measureIndexedMutations(recipeCount, mutations);
        }
        List<Long> copyNanos = new ArrayList<>(RUNS);
        List<Long> indexedNanos = new ArrayList<>(RUNS);
        for (int run = 0; run < RUNS; run++) {
            // Requests a collection before each run so that garbage left by the previous run is
            // less likely to be collected mid-measurement.
            System.gc();
            // Even runs time copy-on-write first and odd runs time the index first, so neither
            // method always runs on a warmer or colder heap.
            if ((run & 1) == 0) {
                copyNanos.add(measureCopyOnWriteMutations(recipeCount, mutations));
                indexedNanos.add(measureIndexedMutations(recipeCount, mutations));
            } else {
                indexedNanos.add(measureIndexedMutations(recipeCount, mutations));
                copyNanos.add(measureCopyOnWriteMutations(recipeCount, mutations));
            }
        }
        double copyMedian = medianMillis(copyNanos);
        double indexedMedian = medianMillis(indexedNanos);
        double change = copyMedian == 0.0D ? 0.0D : (copyMedian - indexedMedian) * 100.0D / copyMedian;
        LOGGER.info(
                "JEI Rewired brewing update bench: recipes={} addRemovePairs={} copyOnWriteMedian={}ms indexedMedian={}ms change={}% correctness=passed",
                recipeCount,
                mutations,
                format(copyMedian),
                format(indexedMedian),
                format(change)
        );
    }

    /**
     * Models keeping an immutable map and identity set in step with the recipe set. Each add and
     * each remove copies the whole map and set, so the cost per pair grows with recipeCount.
     * Building the initial copies happens before the clock starts.
     */
    private static long measureCopyOnWriteMutations(int recipeCount, int mutations) {
        HashSet<IJeiBrewingRecipe> recipes = createRecipeSet(recipeCount);
        Map<IJeiBrewingRecipe, IJeiBrewingRecipe> entries = new HashMap<>(Math.max(16, recipes.size() * 2));
        Set<IJeiBrewingRecipe> members = identitySet();
        for (IJeiBrewingRecipe recipe : recipes) {
            entries.put(recipe, recipe);
            members.add(recipe);
        }
        entries = Map.copyOf(entries);
        members = Collections.unmodifiableSet(members);

        long started = System.nanoTime();
        for (int i = 0; i < mutations; i++) {
            // Ids start at recipeCount, so each added recipe is new to the set, and removing it
            // restores the original size checked below.
            IJeiBrewingRecipe recipe = new BenchmarkRecipe(recipeCount + i);
            recipes.add(recipe);
            Map<IJeiBrewingRecipe, IJeiBrewingRecipe> added = new HashMap<>(entries);
            added.put(recipe, recipe);
            entries = Map.copyOf(added);
            Set<IJeiBrewingRecipe> addedMembers = identitySet();
            addedMembers.addAll(members);
            addedMembers.add(recipe);
            members = Collections.unmodifiableSet(addedMembers);

            recipes.remove(recipe);
            Map<IJeiBrewingRecipe, IJeiBrewingRecipe> removed = new HashMap<>(entries);
            removed.remove(recipe);
            entries = Map.copyOf(removed);
            Set<IJeiBrewingRecipe> removedMembers = identitySet();
            removedMembers.addAll(members);
            removedMembers.remove(recipe);
            members = Collections.unmodifiableSet(removedMembers);
        }
        long elapsed = System.nanoTime() - started;
        if (recipes.size() != recipeCount || entries.size() != recipeCount || members.size() != recipeCount) {
            throw new IllegalStateException("Copy-on-write brewing update benchmark changed collection state");
        }
        return elapsed;
    }

    /**
     * Calling find first makes the index snapshot track this HashSet before timing starts. The
     * timed loop then measures only the added and removed notifications, and the first find also
     * confirms that the index returns stored instances.
     */
    private static long measureIndexedMutations(int recipeCount, int mutations) {
        HashSet<IJeiBrewingRecipe> recipes = createRecipeSet(recipeCount);
        IJeiBrewingRecipe first = recipes.iterator().next();
        if (BrewingRecipeIndex.find(recipes, first) != first) {
            throw new IllegalStateException("Brewing update benchmark could not build its index");
        }

        long started = System.nanoTime();
        for (int i = 0; i < mutations; i++) {
            IJeiBrewingRecipe recipe = new BenchmarkRecipe(recipeCount + i);
            // The set is changed before the index is told, so the index records the post-change
            // size and a later find does not rebuild.
            recipes.add(recipe);
            BrewingRecipeIndex.added(recipes, recipe);
            recipes.remove(recipe);
            BrewingRecipeIndex.removed(recipes, recipe);
        }
        long elapsed = System.nanoTime() - started;
        if (recipes.size() != recipeCount || BrewingRecipeIndex.find(recipes, first) != first) {
            throw new IllegalStateException("Indexed brewing update benchmark changed collection state");
        }
        return elapsed;
    }

    private static HashSet<IJeiBrewingRecipe> createRecipeSet(int recipeCount) {
        HashSet<IJeiBrewingRecipe> recipes = new HashSet<>(Math.max(16, recipeCount * 2));
        for (int i = 0; i < recipeCount; i++) {
            recipes.add(new BenchmarkRecipe(i));
        }
        return recipes;
    }

    private static Set<IJeiBrewingRecipe> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static IJeiBrewingRecipe scan(List<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        return recipes.stream().filter(candidate::equals).findFirst().orElse(null);
    }

    private static IJeiBrewingRecipe indexed(List<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        return BrewingRecipeIndex.find(recipes, candidate);
    }

    private static double medianMillis(List<Long> nanos) {
        List<Long> sorted = new ArrayList<>(nanos);
        sorted.sort(Long::compareTo);
        // Takes the element at size / 2 after sorting, which is the true middle for the nine runs
        // used here, then converts nanoseconds to milliseconds.
        return (double) sorted.get(sorted.size() / 2) / 1_000_000.0D;
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator regardless of the system locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * A synthetic recipe whose equals and hashCode depend only on id. Separately built objects
     * with the same id therefore match in lists, hash sets and the index. All item methods return
     * the same shared ItemStack constant.
     */
    private static final class BenchmarkRecipe implements IJeiBrewingRecipe {
        private final int id;

        private BenchmarkRecipe(int id) {
            this.id = id;
        }

        @Override
        public List<ItemStack> getPotionInputs() {
            return List.of(ItemStack.f_41583_);
        }

        @Override
        public List<ItemStack> getIngredients() {
            return List.of(ItemStack.f_41583_);
        }

        @Override
        public ItemStack getPotionOutput() {
            return ItemStack.f_41583_;
        }

        @Override
        public int getBrewingSteps() {
            return 1;
        }

        @Override
        public ResourceLocation getUid() {
            return ResourceLocation.fromNamespaceAndPath("jeirewired-benchmark", "recipe_" + id);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BenchmarkRecipe recipe && id == recipe.id;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(id);
        }
    }
}
