/*
 * Counts a recipe's inputs as the plain size of its ingredient list, with no filtering.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.List;

import net.minecraft.class_1856;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<class_1856> ingredients) {
        return ingredients.size();
    }
}
