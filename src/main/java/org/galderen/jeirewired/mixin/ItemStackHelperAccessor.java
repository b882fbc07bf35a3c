/*
 * Mixin accessor that reads the private subtypeManager field of JEI's vanilla ItemStackHelper,
 * with remapping off for JEI's own names.
 */
package org.galderen.jeirewired.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ItemStackHelper.class, remap = false)
public interface ItemStackHelperAccessor {
    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
