/*
 * Exposes the private stackHelper field of JEI's ItemStackHelper through a mixin-generated getter.
 */
package org.galderen.jeirewired.fabric263.mixin;

import mezz.jei.common.util.StackHelper;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ItemStackHelper.class, remap = false)
public interface ItemStackHelperAccessor {
    @Accessor("stackHelper")
    StackHelper jeirewired$stackHelper();
}
