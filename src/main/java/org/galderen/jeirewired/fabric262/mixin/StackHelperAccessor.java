/*
 * Generated accessor that reads StackHelper's subtypeManager field, letting other code cast a
 * StackHelper to this interface to reach the ISubtypeManager it holds.
 */
package org.galderen.jeirewired.fabric262.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.common.util.StackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StackHelper.class, remap = false)
public interface StackHelperAccessor {
    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
