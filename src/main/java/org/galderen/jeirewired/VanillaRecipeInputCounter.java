/*
 * Counts a recipe's inputs as the number of entries in its ingredient list, empty ones included.
 */
package org.galderen.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
