/*
 * Generates a getter for SubtypeManager's private interpreters field, which can then be passed
 * through SubtypeInterpretersAccessor to reach its map.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeManager.class, remap = false)
public interface SubtypeManagerAccessor {

    @Accessor("interpreters")
    SubtypeInterpreters jeirewired$interpreters();
}
