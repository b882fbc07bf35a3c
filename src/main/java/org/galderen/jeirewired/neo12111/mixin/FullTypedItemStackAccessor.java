/*
 * Gives read access to the count field of JEI's FullTypedItemStack, whose class is named here by
 * string.
 */
package org.galderen.jeirewired.neo12111.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {

    @Accessor("count")
    int jeirewired$count();
}
