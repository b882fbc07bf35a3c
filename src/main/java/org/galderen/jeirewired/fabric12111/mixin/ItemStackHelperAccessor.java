/*
 * Gives read access to ItemStackHelper's private stackHelper field through a getter generated by
 * Mixin.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import mezz.jei.common.util.StackHelper;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ItemStackHelper.class, remap = false)
public interface ItemStackHelperAccessor {
    @Accessor("stackHelper")
    StackHelper jeirewired$stackHelper();
}
