/*
 * Looks up, within a recipe collection, the stored recipe equal to a given one, through a cached
 * map keyed by that collection's identity and size. find rebuilds the map under a lock whenever it
 * sees another collection or a changed size. added and removed patch the map in place when told of
 * a change to the collection the snapshot was built from.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

public final class BrewingRecipeIndex {
    private static final Object LOCK = new Object();
    /**
     * Starts with no source and size -1, which no collection's size can equal, so the first find
     * always rebuilds.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, -1);

    private BrewingRecipeIndex() {
    }

    public static IJeiBrewingRecipe find(Collection<IJeiBrewingRecipe> source, IJeiBrewingRecipe target) {
        Snapshot current = snapshot;
        // Checked again under the lock so that threads racing past this test rebuild only once.
        // For example, with five recipes cached, an unreported addition makes the size 6 and
        // forces a rebuild.
        if (current.source != source || current.sourceSize != source.size()) {
            synchronized (LOCK) {
                current = snapshot;
                if (current.source != source || current.sourceSize != source.size()) {
                    current = rebuild(source);
                }
            }
        }
        return current.entries.get(target);
    }

    public static void added(Collection<?> source, Object recipe) {
        if (!(recipe instanceof IJeiBrewingRecipe typed)) return;
        synchronized (LOCK) {
            Snapshot current = snapshot;
            // Changes to any other collection are ignored here; find rebuilds when that collection
            // is next queried.
            if (current.source != source) return;
            current.entries.put(typed, typed);
            current.sourceSize = source.size();
        }
    }

    public static void removed(Collection<?> source, Object recipe) {
        if (!(recipe instanceof IJeiBrewingRecipe typed)) return;
        synchronized (LOCK) {
            Snapshot current = snapshot;
            if (current.source != source) return;
            current.entries.remove(typed);
            current.sourceSize = source.size();
        }
    }

    private static Snapshot rebuild(Collection<IJeiBrewingRecipe> source) {
        Snapshot rebuilt = new Snapshot(source, source.size());
        for (IJeiBrewingRecipe recipe : source) {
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
