/*
 * Exposes the private interpreters field of JEI's SubtypeManager through a generated getter, which
 * leads on to the SubtypeInterpreters map.
 */
package org.galderen.jeirewired.fabric263.mixin;

import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeManager.class, remap = false)
public interface SubtypeManagerAccessor {
    @Accessor("interpreters")
    SubtypeInterpreters jeirewired$interpreters();
}
