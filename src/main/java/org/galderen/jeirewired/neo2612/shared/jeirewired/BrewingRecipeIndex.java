/*
 * Looks up the stored brewing recipe equal to a candidate through a hash index over one recipe
 * collection. One shared snapshot is tied to that collection by reference and by size. find
 * rebuilds the snapshot when either differs, and added and removed keep it in step so that
 * ordinary edits avoid a rebuild.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * Starts with no source and a size of -1, so the first find always rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        // This is the unlocked fast path; the check repeats under LOCK so that threads seeing a
        // stale snapshot rebuild it only once. A change that leaves the size equal is picked up
        // only through added or removed.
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

    public static void added(Collection<?> recipes, Object value) {
        if (!(value instanceof IJeiBrewingRecipe recipe)) {
            return;
        }
        synchronized (LOCK) {
            Snapshot current = snapshot;
            // Edits to any collection other than the indexed one are ignored; the next find for
            // that collection rebuilds from scratch.
            if (current.source != recipes) {
                return;
            }
            current.entries.put(recipe, recipe);
            // Recording the new size stops find from rebuilding: with 5 recipes indexed, adding a
            // sixth stores 6, which matches recipes.size() on the next lookup.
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
        // The map is filled before it is published to the volatile field.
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
