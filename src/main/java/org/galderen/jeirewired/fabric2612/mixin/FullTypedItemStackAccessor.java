/*
 * Reads the count field of JEI's FullTypedItemStack, a class targeted by its name string rather
 * than a class literal.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {
    @Accessor("count")
    int jeirewired$count();
}
