/*
 * Generated accessor interface that exposes the count field of JEI's FullTypedItemStack as an int.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz/jei/common/ingredients/itemStacks/FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {
    @Accessor("count")
    int jeirewired$count();
}
