/*
 * Maps each brewing recipe in one collection to the stored instance equal to it, so a caller can
 * find the held copy of a candidate without scanning. find rebuilds the map whenever the
 * collection instance or its size differs from the cached snapshot. added and removed patch the
 * map in place for the same collection under the shared lock, and do nothing for any other
 * collection. Lookups use the recipes' equals and hashCode through ConcurrentHashMap.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * Starts with no source and size -1, so the first find always rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        // Checked once without the lock and again under it, so concurrent callers that see the
        // same stale snapshot rebuild only once. A size change is the only sign of edits made
        // without calling added or removed; an edit that keeps the size the same is not detected.
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Returns null when no equal recipe is held; a null candidate throws, as ConcurrentHashMap
        // rejects null keys.
        return current.entries.get(candidate);
    }

    public static void added(Collection<?> recipes, Object value) {
        if (value instanceof IJeiBrewingRecipe recipe) {
            synchronized (LOCK) {
                Snapshot current = snapshot;
                if (current.source != recipes) {
                    return;
                }
                current.entries.put(recipe, recipe);
                // Reads the size after the caller's change, so the next find sees a matching size
                // and keeps the patched map instead of rebuilding.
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
        // Published through the volatile field, so unlocked readers in find see the fully filled
        // map.
        snapshot = rebuilt;
        return rebuilt;
    }

    private static final class Snapshot {
        private final Collection<?> source;
        /**
         * Volatile because find compares it outside the lock while added and removed update it.
         */
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries = new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
