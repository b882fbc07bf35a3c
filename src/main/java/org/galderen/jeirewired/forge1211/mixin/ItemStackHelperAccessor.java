package org.galderen.jeirewired.forge1211.mixin;

import mezz.jei.common.util.StackHelper;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the stack helper held by JEI's item-stack helper.
 */
@Mixin(value = ItemStackHelper.class, remap = false)
public interface ItemStackHelperAccessor {

    /**
     * Cast an ItemStackHelper to this interface to read its stackHelper field.
     */
    @Accessor("stackHelper")
    StackHelper jeirewired$stackHelper();
}
