/*
 * Finds the stored brewing recipe that equals a candidate through a hash map from each recipe to
 * itself, instead of scanning the collection. find rebuilds the map when asked about a different
 * collection instance or when that collection's size has changed; added and removed update the map
 * in place when told of changes to the indexed collection. One static snapshot is shared by all
 * callers: reads go through the volatile field without locking, while rebuilds and updates hold
 * LOCK.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * The null source and a size of -1 never match, so the first find always rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        // The check is repeated under the lock so that two threads that miss together do not both
        // rebuild. For the same collection instance, only a size change triggers a rebuild;
        // changes that keep the size are picked up only through added and removed.
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) current = rebuild(recipes);
            }
        }
        // Returns the indexed recipe that is equal to the candidate by equals and hashCode, or
        // null when there is none.
        return current.entries.get(candidate);
    }

    /**
     * Meant to be called after the value has been added, since it records the collection's current
     * size; values that are not brewing recipes and collections other than the indexed one are
     * ignored.
     */
    public static void added(Collection<?> recipes, Object value) {
        if (!(value instanceof IJeiBrewingRecipe recipe)) return;
        synchronized (LOCK) {
            Snapshot current = snapshot;
            if (current.source != recipes) return;
            current.entries.put(recipe, recipe);
            current.sourceSize = recipes.size();
        }
    }

    /**
     * Mirrors added; recording the new size keeps find from rebuilding.
     */
    public static void removed(Collection<?> recipes, Object value) {
        if (!(value instanceof IJeiBrewingRecipe recipe)) return;
        synchronized (LOCK) {
            Snapshot current = snapshot;
            if (current.source != recipes) return;
            current.entries.remove(recipe);
            current.sourceSize = recipes.size();
        }
    }

    private static Snapshot rebuild(Collection<IJeiBrewingRecipe> recipes) {
        Snapshot rebuilt = new Snapshot(recipes, recipes.size());
        for (IJeiBrewingRecipe recipe : recipes) rebuilt.entries.put(recipe, recipe);
        snapshot = rebuilt;
        return rebuilt;
    }

    private static final class Snapshot {
        private final Collection<?> source;
        /**
         * Volatile because added and removed change it under LOCK while find reads it without the
         * lock.
         */
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries = new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
