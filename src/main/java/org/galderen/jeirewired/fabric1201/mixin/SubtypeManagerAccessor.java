/*
 * Reads the interpreters field of JEI's SubtypeManager, yielding the SubtypeInterpreters object
 * that SubtypeInterpretersAccessor can open.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeManager.class, remap = false)
public interface SubtypeManagerAccessor {
    @Accessor("interpreters")
    SubtypeInterpreters jeirewired$interpreters();
}
