/*
 * Counts a recipe's inputs as the size of its Ingredient list, without checking what each entry
 * matches.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {}

    public static int count(List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
