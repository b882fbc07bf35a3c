/*
 * Generated accessor that exposes SubtypeManager's interpreters field, so code can step from a
 * subtype manager to its SubtypeInterpreters.
 */
package org.galderen.jeirewired.fabric262.mixin;

import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeManager.class, remap = false)
public interface SubtypeManagerAccessor {
    @Accessor("interpreters")
    SubtypeInterpreters jeirewired$interpreters();
}
