/*
 * Mixin accessor exposing SubtypeManager's private SubtypeInterpreters instance.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeManager.class, remap = false)
public interface SubtypeManagerAccessor {
    @Accessor("interpreters")
    SubtypeInterpreters jeirewired$interpreters();
}
