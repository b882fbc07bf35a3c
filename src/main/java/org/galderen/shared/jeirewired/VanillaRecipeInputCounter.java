/*
 * Counts a recipe's inputs as the number of ingredient entries in its list.
 */
package org.galderen.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {

    private VanillaRecipeInputCounter() {
    }

    public static int count(List<Ingredient> ingredients) {
        // Every entry counts once, empty ingredients included; a null list throws
        // NullPointerException.
        return ingredients.size();
    }
}
