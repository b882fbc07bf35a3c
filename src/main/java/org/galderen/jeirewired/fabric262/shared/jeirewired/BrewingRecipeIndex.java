/*
 * Answers "which stored brewing recipe equals this one" from a hash map built over one recipe
 * collection, so lookups avoid scanning it. find rebuilds the map whenever it is given a different
 * collection instance or the size no longer matches the recorded one. added and removed patch the
 * map and the recorded size in place for the indexed collection, which keeps find from rebuilding.
 * All writers hold LOCK, while find reads the volatile snapshot without locking on its fast path.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * The size of -1 never matches a real collection's size, so the first find always builds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                // Rechecked under the lock so threads that waited here reuse the snapshot the
                // first thread built instead of building again.
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        return current.entries.get(candidate);
    }

    public static void added(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
                // Changes to any other collection are ignored; the next find on that collection
                // rebuilds from scratch anyway.
                if (current.source != recipes) {
                    return;
                }
                current.entries.put(recipe, recipe);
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
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries = new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
