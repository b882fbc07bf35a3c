/*
 * Looks up the stored instance that equals a given brewing recipe, using a recipe-to-itself map
 * built from a JEI collection. find checks the cached snapshot's source collection (by identity)
 * and its recorded size against the passed collection, and rebuilds under a shared lock when
 * either differs. added and removed patch the map and size only when the snapshot belongs to that
 * same collection, so the sizes keep matching and no rebuild follows. Snapshots are swapped
 * through a volatile field.
 */
package org.galderen.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/**
 * Keyed lookup of brewing recipes in a JEI recipe collection. The index is rebuilt when the
 * collection instance or its size changes, and kept current by the add and remove notifications.
 */
public final class BrewingRecipeIndex {

    private static final Object LOCK = new Object();
    /**
     * A null source and size -1 never match a real collection, so the first find always rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {}

    /**
     * Returns the indexed instance equal to the candidate, or null when the candidate is unknown.
     */
    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                // Checked again under the lock so that threads racing past the first check do not
                // each rebuild.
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
                if (current.source != recipes) return;
                current.entries.put(recipe, recipe);
                // Records the size after the change: a map built at 10 that gains a recipe stores
                // 11, which matches on the next find.
                current.sourceSize = recipes.size();
            }
        }
    }

    public static void removed(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
                if (current.source != recipes) return;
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
         * Volatile because it is written under the lock but read by find without it.
         */
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries = new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
