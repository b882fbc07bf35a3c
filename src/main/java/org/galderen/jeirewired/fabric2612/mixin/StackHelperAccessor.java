/*
 * Exposes JEI StackHelper's private subtypeManager field through a generated getter, so the
 * subtype manager can be read from outside that class.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.common.util.StackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StackHelper.class, remap = false)
public interface StackHelperAccessor {

    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();

}
