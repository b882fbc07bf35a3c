/*
 * Exposes StackHelper's private subtype manager, which callers may pair with
 * SubtypeManagerAccessor when it is a SubtypeManager.
 */
package org.galderen.jeirewired.neo1211.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.common.util.StackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StackHelper.class, remap = false)
public interface StackHelperAccessor {
    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
