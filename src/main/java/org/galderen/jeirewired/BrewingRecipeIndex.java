/*
 * Caches a concurrent map from each brewing recipe to itself for one collection at a time, so find
 * returns the stored instance equal to a candidate without scanning. The cache is keyed by the
 * collection's identity and recorded size. A lookup against another collection, or after the size
 * has changed, rebuilds it under LOCK, rechecking after acquiring the lock. added and removed
 * update the cached map and size when told of a change to the same collection; changes to any
 * other collection are ignored.
 */
package org.galderen.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {

    private static final Object LOCK = new Object();
    /**
     * The null source and size -1 can never match a real collection, so the first find always
     * builds a snapshot.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Returns null when no equal recipe is cached; otherwise returns the stored instance, not
        // the candidate.
        return current.entries.get(candidate);
    }

    public static void added(Collection<?> recipes, Object value) {
        if (!(value instanceof IJeiBrewingRecipe recipe)) {
            return;
        }
        synchronized (LOCK) {
            Snapshot current = snapshot;
            if (current.source != recipes) {
                return;
            }
            current.entries.put(recipe, recipe);
            // Recording the new size keeps the next find from treating this reported change as an
            // unknown one and rebuilding.
            current.sourceSize = recipes.size();
        }
    }

    public static void removed(Collection<?> recipes, Object value) {
        if (!(value instanceof IJeiBrewingRecipe recipe)) {
            return;
        }
        synchronized (LOCK) {
            Snapshot current = snapshot;
            if (current.source != recipes) {
                return;
            }
            current.entries.remove(recipe);
            current.sourceSize = recipes.size();
        }
    }

    private static Snapshot rebuild(Collection<IJeiBrewingRecipe> recipes) {
        Snapshot rebuilt = new Snapshot(recipes, recipes.size());
        for (IJeiBrewingRecipe recipe : recipes) {
            rebuilt.entries.put(recipe, recipe);
        }
        // Published only after it is fully filled, so unlocked readers in find never see a partial
        // map.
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
