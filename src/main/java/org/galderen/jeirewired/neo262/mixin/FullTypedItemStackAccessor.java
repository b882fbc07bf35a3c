/*
 * Gives read access to the count field of JEI's FullTypedItemStack, with the target named by a
 * class-name string instead of a class literal.
 */
package org.galderen.jeirewired.neo262.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public interface FullTypedItemStackAccessor {

    @Accessor("count")
    int jeirewired$count();
}
