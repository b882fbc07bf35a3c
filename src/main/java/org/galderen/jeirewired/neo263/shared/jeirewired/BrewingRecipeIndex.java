package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/**
 * Hash index of the brewing recipes in one collection, rebuilt when a
 * different collection is asked about or the collection's size changes.
 */
public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * A null source with size -1 makes the first find() always rebuild.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {}

    /** Returns the recipe in the collection equal to the candidate, or null. */
    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes,
                                         IJeiBrewingRecipe candidate) {
        // Fast path with no lock. The check is repeated under LOCK so only one thread rebuilds.
        Snapshot current = snapshot;
        // Detects changes by identity and size only. Changes that keep the size are seen only
        // through added() and removed().
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Matches by equals and hashCode, and returns the stored instance. A null candidate throws
        // NullPointerException.
        return current.entries.get(candidate);
    }

    /** Records a value added to the collection. */
    public static void added(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
                if (current.source != recipes) {
                    // The index does not track this collection.
                    return;
                }
                current.entries.put(recipe, recipe);
                // Reads the size after the change, so call this once the add has taken effect.
                // Otherwise the next find() rebuilds.
                current.sourceSize = recipes.size();
            }
        }
    }

    /** Records a value removed from the collection. */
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
         * Volatile because find() reads it without holding LOCK.
         */
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries = new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
