/*
 * Gives other code read access to ItemStackHelper's private stackHelper field through a
 * Mixin-generated getter.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import mezz.jei.common.util.StackHelper;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ItemStackHelper.class, remap = false)
public interface ItemStackHelperAccessor {
    @Accessor("stackHelper")
    StackHelper jeirewired$stackHelper();
}
