/*
 * Maps each brewing recipe to itself, so a candidate that equals a stored recipe is answered with
 * the stored instance by hash lookup instead of a scan of the collection. find reads the volatile
 * snapshot without locking and rebuilds it under LOCK only when the collection identity or its
 * size differs; added and removed change the current snapshot's map under the same lock. Any
 * collection other than the one the snapshot was built from is ignored by the notifications.
 */
package org.galderen.jeirewired.fabric1201;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/**
 * An index over JEI's brewing recipe collection, kept up to date on add and remove
 * notifications. The index is rebuilt only if it is attached to a different collection or if
 * the retrieval path observes that collection change size without a notification.
 */
public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * The starting snapshot has no source and size -1, so the first find with any collection
     * rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        // Checked once without the lock and again inside it, so threads that race past the first
        // check build the index only once.
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Returns null when no equal recipe is indexed.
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
            // Recording the size as read now keeps the next find from rebuilding; if the
            // collection has changed again since, find sees the mismatch and rebuilds.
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
            // Equal recipes share one key, and put replaces the value, so find returns the last
            // equal recipe in iteration order.
            rebuilt.entries.put(recipe, recipe);
        }
        snapshot = rebuilt;
        return rebuilt;
    }

    private static final class Snapshot {
        private final Collection<?> source;
        /**
         * Volatile because find reads it without the lock while the notifications write it under
         * the lock.
         */
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries = new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
