/*
 * Mixin accessor that exposes the int count field of FullTypedItemStack, a class targeted by name
 * string.
 */
package org.galderen.jeirewired.forge1211.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {
    @Accessor("count")
    int jeirewired$count();
}
