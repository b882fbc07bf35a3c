/*
 * Reads the private subtypeManager field of JEI's StackHelper, giving other code the
 * ISubtypeManager that the helper holds.
 */
package org.galderen.jeirewired.neo12111.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.common.util.StackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StackHelper.class, remap = false)
public interface StackHelperAccessor {

    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
