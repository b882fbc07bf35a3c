/*
 * Reads the private interpreters field of JEI's SubtypeManager. With the StackHelper and
 * SubtypeInterpreters accessors, it forms a chain down to the interpreter map.
 */
package org.galderen.jeirewired.neo12111.mixin;

import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeManager.class, remap = false)
public interface SubtypeManagerAccessor {

    @Accessor("interpreters")
    SubtypeInterpreters jeirewired$interpreters();
}
