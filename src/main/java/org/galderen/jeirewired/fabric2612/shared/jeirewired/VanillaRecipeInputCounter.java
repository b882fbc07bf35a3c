/*
 * Counts recipe inputs as the number of Ingredient entries in the list, whatever each entry holds.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
