/*
 * Gives a recipe's input count as the size of its ingredient list, so every entry counts once
 * whatever it holds.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
