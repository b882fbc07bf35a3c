/*
 * Exposes JEI StackHelper's private subtypeManager field through a generated getter, reached by
 * casting a StackHelper to this interface.
 */
package org.galderen.jeirewired.fabric263.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.common.util.StackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StackHelper.class, remap = false)
public interface StackHelperAccessor {
    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
