/*
 * Reads the private count field of JEI's FullTypedItemStack through a generated accessor, with the
 * target class named by a string.
 */
package org.galderen.jeirewired.neo1211.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {
    @Accessor("count")
    int jeirewired$count();
}
