/*
 * Counts a recipe's inputs as the number of entries in the ingredient list, with no filtering.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
