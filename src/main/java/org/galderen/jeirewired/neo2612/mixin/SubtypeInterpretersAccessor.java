/*
 * Mixin accessor that exposes the map field of JEI's SubtypeInterpreters, whose values are
 * ISubtypeInterpreter instances keyed by plain Object.
 */
package org.galderen.jeirewired.neo2612.mixin;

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
