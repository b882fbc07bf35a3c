/*
 * Maps each tracked brewing recipe to itself, so find returns the stored recipe equal to a
 * candidate through one hash lookup instead of a scan. The snapshot is tied to one collection by
 * identity and by size; find rebuilds it when either differs, rechecking under LOCK. added and
 * removed patch the map in place for changes to that same collection and refresh the stored size.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/** Lookup of brewing recipes, rebuilt when the tracked collection changes. */
public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * A null source with size -1 makes the first find rebuild.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {}

    public static IJeiBrewingRecipe find(
        Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        // A size mismatch catches changes made without going through added or removed.
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                // The recheck under the lock lets only one of several concurrent callers rebuild.
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Returns null when no stored recipe equals the candidate.
        return current.entries.get(candidate);
    }

    public static void added(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
                // Changes to any other collection are ignored; find rebuilds when it is next asked
                // about that collection.
                if (current.source != recipes) {
                    return;
                }
                current.entries.put(recipe, recipe);
                // Refreshing the size keeps find from seeing a mismatch and rebuilding.
                current.sourceSize = recipes.size();
            }
        }
    }

    public static void removed(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
                if (current.source != recipes) {
                    return;
                }
                current.entries.remove(recipe);
                current.sourceSize = recipes.size();
            }
        }
    }

    private static Snapshot rebuild(Collection<IJeiBrewingRecipe> recipes) {
        Snapshot rebuilt = new Snapshot(recipes, recipes.size());
        for (IJeiBrewingRecipe recipe : recipes) {
            rebuilt.entries.put(recipe, recipe);
        }
        snapshot = rebuilt;
        return rebuilt;
    }

    private static final class Snapshot {
        private final Collection<?> source;
        /**
         * Volatile so the unlocked read in find sees sizes written by added and removed.
         */
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries =
            new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
