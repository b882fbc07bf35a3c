/*
 * Finds the recipe in a collection that equals a candidate by keeping a hash map from each recipe
 * to itself, so a lookup costs one hash probe instead of a scan. One snapshot is shared globally
 * and tied to a collection by identity and size; find rebuilds it under a lock when either
 * differs, and added and removed patch the map for the indexed collection. Lookups read the
 * volatile snapshot without locking.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/**
 * Hash lookup of brewing recipes in a recipe collection.
 *
 * <p>The index belongs to one collection instance and is rebuilt when another collection is
 * queried or the size no longer matches; additions and removals reported for the indexed
 * collection update it in place.
 */
public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * Starts with no source and size -1, so the first find rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes,
                                         IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        // The fast path reads without the lock, and the check repeats under it so two threads do
        // not both rebuild.
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Example: a candidate equal to a stored recipe returns the stored instance, not the
        // candidate; no match gives null.
        return current.entries.get(candidate);
    }

    /**
     * Called with the collection after a value was added. Non-brewing values and any collection
     * other than the indexed one are ignored; updating sourceSize keeps the next find from
     * rebuilding.
     */
    public static void added(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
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

    /**
     * entries is concurrent because find reads it without the lock while added and removed change
     * it.
     */
    private static final class Snapshot {
        private final Collection<?> source;
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries
                = new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
