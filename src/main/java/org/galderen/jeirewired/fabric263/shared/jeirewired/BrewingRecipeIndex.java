/*
 * Maps each brewing recipe to the equal instance stored in a recipe collection, so a candidate can
 * be swapped for the stored object that equals it. The index is one shared snapshot tied to the
 * identity and size of the collection it was built from. find rebuilds it when either differs,
 * while added and removed patch it in place when the caller reports a change to that same
 * collection. Writers serialize on one lock, and find reads the volatile snapshot without locking
 * when it already matches.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * Starts with no source and a size of -1, so the first find call always rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                // Checked again under the lock because another thread may have rebuilt between the
                // unlocked read and taking the lock.
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Lookup uses the recipes' equals and hashCode, and gives null when no stored recipe
        // equals the candidate.
        return current.entries.get(candidate);
    }

    public static void added(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
                // A change to some other collection leaves the index alone, and the next find
                // against that collection rebuilds instead.
                if (current.source != recipes) {
                    return;
                }
                current.entries.put(recipe, recipe);
                // Recording the new size keeps find from treating this reported change as an
                // unseen one and rebuilding.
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
        // Published before returning so later callers reuse it.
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
