/*
 * Counts a vanilla recipe's inputs as the number of ingredient entries in the list, whatever each
 * entry holds.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(final List<Ingredient> ingredients) {
        return ingredients.size();
    }
}
