/*
 * Reports an input count as the plain size of the given list, counting every entry whatever it
 * holds.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.List;

import net.minecraft.class_1856;

public final class VanillaRecipeInputCounter {
    private VanillaRecipeInputCounter() {
    }

    public static int count(List<class_1856> inputs) {
        return inputs.size();
    }
}
