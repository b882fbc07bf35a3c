/*
 * Accessor for SubtypeManager's interpreters field. Used together with
 * SubtypeInterpretersAccessor, it reaches the interpreter map.
 */
package org.galderen.jeirewired.mixin;

import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeManager.class, remap = false)
public interface SubtypeManagerAccessor {
    @Accessor("interpreters")
    SubtypeInterpreters jeirewired$interpreters();
}
