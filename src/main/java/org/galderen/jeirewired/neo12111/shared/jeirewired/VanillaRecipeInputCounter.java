/*
 * Counts a vanilla recipe's inputs as the number of Ingredient entries in the list.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {}

    public static int count(List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
