/*
 * Reads the count field of JEI's FullTypedItemStack, a class targeted by name rather than
 * imported.
 */
package org.galderen.jeirewired.fabric262.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {
    @Accessor("count")
    int jeirewired$count();
}
