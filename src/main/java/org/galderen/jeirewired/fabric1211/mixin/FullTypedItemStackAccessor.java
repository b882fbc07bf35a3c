/*
 * Gives read access to the count field of FullTypedItemStack, a class the mixin names by string
 * instead of by import.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz/jei/common/ingredients/itemStacks/FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {

    @Accessor("count")
    int jeirewired$count();
}
