/*
 * Mixin accessor that reads the subtypeManager field of JEI's StackHelper and returns the
 * ISubtypeManager it holds.
 */
package org.galderen.jeirewired.neo2612.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.common.util.StackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StackHelper.class, remap = false)
public interface StackHelperAccessor {
    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
