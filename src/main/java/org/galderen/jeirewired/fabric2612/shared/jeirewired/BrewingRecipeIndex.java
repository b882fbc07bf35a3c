/*
 * Keeps a lookup from each brewing recipe to the equal instance held in a given collection, so
 * find answers by equality with a hash lookup instead of a scan. The single cached Snapshot is
 * bound to one collection by identity together with the size seen last. find rebuilds it when
 * either differs, while added and removed patch it in place and record the new size so the next
 * find does not rebuild. Writes happen under LOCK, and find reads the volatile snapshot without
 * locking when it still matches.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * A null source and size -1 never match a real collection, so the first find always builds a
     * snapshot.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
        Snapshot current = snapshot;
        if (current.source != recipes || current.sourceSize != recipes.size()) {
            synchronized (LOCK) {
                current = snapshot;
                // Checked again under the lock so that threads waiting behind a rebuild reuse it
                // rather than rebuilding again.
                if (current.source != recipes || current.sourceSize != recipes.size()) {
                    current = rebuild(recipes);
                }
            }
        }
        // Returns the stored recipe equal to candidate, or null; a null candidate throws, since
        // ConcurrentHashMap accepts no null keys.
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
            // Recording the size keeps find from treating this known change as an unseen one.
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

    /**
     * Called only under LOCK; the new snapshot is published before it is returned, so later
     * unlocked reads in find see it.
     */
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
         * Volatile so that the unlocked check in find sees sizes written by added and removed.
         */
        private volatile int sourceSize;
        private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries =
            new ConcurrentHashMap<>();

        private Snapshot(Collection<?> source, int sourceSize) {
            this.source = source;
            this.sourceSize = sourceSize;
        }
    }
}
