/*
 * Finds the stored brewing recipe equal to a candidate through a concurrent map built from the
 * recipe collection, instead of scanning it. The snapshot records which collection it indexed and
 * that collection's size, and find rebuilds when either differs. added and removed keep the map
 * and size in step for that same collection, so routine changes avoid a rebuild.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/**
 * Looks up JEI brewing recipes by equality through an index of the current recipe collection,
 * rebuilt whenever the collection or its size changes.
 */
public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * Starts with no source and a size of -1, so the first find always rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {}

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        // Checked first without the lock and then again under it, so concurrent callers rebuild
        // only once. For example, a 10-recipe snapshot meeting the same collection now holding 11
        // is rebuilt.
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        return current.entries.get(candidate);
    }

    /**
     * Exact collection identity prevents unrelated collections from corrupting another reload's
     * retained brewing snapshot; a rebuild remains the self-healing fallback for unusual backings.
     */
    public static void added(Collection<?> recipes, Object recipe) {
        if (!(recipe instanceof IJeiBrewingRecipe brewing)) {
            return;
        }
        synchronized (LOCK) {
            Snapshot current = snapshot;
            if (current.source != recipes) {
                return;
            }
            current.entries.put(brewing, brewing);
            // Recording the new size stops find from treating this tracked change as a stale
            // snapshot.
            current.sourceSize = recipes.size();
        }
    }

    public static void removed(Collection<?> recipes, Object recipe) {
        if (!(recipe instanceof IJeiBrewingRecipe brewing)) {
            return;
        }
        synchronized (LOCK) {
            Snapshot current = snapshot;
            if (current.source != recipes) {
                return;
            }
            current.entries.remove(brewing);
            current.sourceSize = recipes.size();
        }
    }

    private static Snapshot rebuild(Collection<IJeiBrewingRecipe> recipes) {
        Snapshot rebuilt = new Snapshot(recipes, recipes.size());
        for (IJeiBrewingRecipe recipe : recipes) {
            // Each recipe maps to itself, so get returns the indexed instance equal to the
            // candidate, or null.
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
