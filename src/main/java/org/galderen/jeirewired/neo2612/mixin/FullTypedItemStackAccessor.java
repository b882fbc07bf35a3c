/*
 * Reads the private count field of JEI's FullTypedItemStack, a class named here only by string.
 */
package org.galderen.jeirewired.neo2612.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {

    @Accessor("count")
    int jeirewired$count();
}
