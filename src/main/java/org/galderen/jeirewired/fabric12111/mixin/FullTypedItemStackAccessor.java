/*
 * Exposes the count field of the FullTypedItemStack class, targeted by name, as an int getter.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz/jei/common/ingredients/itemStacks/FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {
    @Accessor("count")
    int jeirewired$count();
}
