/*
 * Reads JEI's ItemStackHelper subtypeManager field; Mixin generates the getter, and callers cast
 * an ItemStackHelper instance to this interface to reach it.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Allows direct use of JEI's item subtype manager.
 */
@Mixin(value = ItemStackHelper.class, remap = false)
public interface ItemStackHelperAccessor {
    @Accessor("subtypeManager")
    ISubtypeManager jeirewired$subtypeManager();
}
