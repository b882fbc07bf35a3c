/*
 * Returns the size of the given list as the count; its entries are never inspected.
 */
package org.galderen.jeirewired.fabric1201;

import java.util.List;

import net.minecraft.class_1856;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<class_1856> ingredients) {
        return ingredients.size();
    }
}
