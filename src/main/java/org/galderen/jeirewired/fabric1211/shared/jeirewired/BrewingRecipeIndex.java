/*
 * Maps each brewing recipe to an equal stored instance, so find answers equality lookups without
 * scanning. One snapshot is shared for the collection queried most recently. added and removed
 * keep it in step with that collection, and a find on another collection replaces it.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

/**
 * Exact-lookup index over a brewing recipe collection.
 *
 * <p>The index is rebuilt when the source collection instance or its size
 * changes.</p>
 */
public final class BrewingRecipeIndex {
  private static final Object LOCK = new Object();
  /**
   * A null source with size -1 never matches, so the first find always builds the index.
   */
  private static volatile Snapshot snapshot = new Snapshot(null, -1);

  private BrewingRecipeIndex() {}

  public static IJeiBrewingRecipe find(
      Collection<IJeiBrewingRecipe> recipes, IJeiBrewingRecipe candidate) {
    var current = snapshot;
    // The check runs without the lock first and is repeated under LOCK, so only one thread
    // rebuilds for a given change.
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
   * Maintains the index when the indexed recipe collection is mutated after
   * this snapshot was created.
   */
  public static void added(Collection<?> recipes, Object value) {
    if (value instanceof IJeiBrewingRecipe recipe) {
      synchronized (LOCK) {
        var current = snapshot;
        if (current.source != recipes) {
          return;
        }
        current.entries.put(recipe, recipe);
        // Refreshing the size keeps the size check in find matching, so this change needs no
        // rebuild.
        current.sourceSize = recipes.size();
      }
    }
  }

  public static void removed(Collection<?> recipes, Object value) {
    if (value instanceof IJeiBrewingRecipe recipe) {
      synchronized (LOCK) {
        var current = snapshot;
        if (current.source != recipes) {
          return;
        }
        current.entries.remove(recipe);
        current.sourceSize = recipes.size();
      }
    }
  }

  private static Snapshot rebuild(Collection<IJeiBrewingRecipe> recipes) {
    // Equal recipes collapse to one key whose value is the last one iterated, so find returns that
    // instance.
    var rebuilt = new Snapshot(recipes, recipes.size());
    for (var recipe : recipes) {
      rebuilt.entries.put(recipe, recipe);
    }
    snapshot = rebuilt;
    return rebuilt;
  }

  private static final class Snapshot {
    private final Collection<?> source;
    private volatile int sourceSize;
    private final ConcurrentHashMap<IJeiBrewingRecipe, IJeiBrewingRecipe> entries =
        new ConcurrentHashMap<>();

    private Snapshot(Collection<?> source, int sourceSize) {
      this.source = source;
      this.sourceSize = sourceSize;
    }
  }
}
