/*
 * Counts recipe inputs as the list size, so every entry counts, whatever it holds.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
