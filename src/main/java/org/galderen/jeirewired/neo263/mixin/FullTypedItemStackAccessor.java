/*
 * Exposes the count field of JEI's FullTypedItemStack, targeted by class name string, through the
 * jeirewired$count getter.
 */
package org.galderen.jeirewired.neo263.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {
    @Accessor("count")
    int jeirewired$count();
}
