/*
 * Exposes the private map field of JEI's SubtypeInterpreters. The accessor returns the field's own
 * Map object, so changes made through it show up in JEI's interpreters.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Map;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeInterpreters.class, remap = false)
public interface SubtypeInterpretersAccessor {

    @Accessor("map")
    Map<Object, ISubtypeInterpreter<?>> jeirewired$map();
}
