/*
 * Generates a getter for StackHelper's private subtypeManager field, giving other code the
 * ISubtypeManager that StackHelper holds.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.common.util.StackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StackHelper.class, remap = false)
public interface StackHelperAccessor {

    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
