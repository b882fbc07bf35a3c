/*
 * Returns the size of the given ingredient list as the input count, with no filtering of entries.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.List;

import net.minecraft.class_1856;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<class_1856> ingredients) {
        return ingredients.size();
    }
}
