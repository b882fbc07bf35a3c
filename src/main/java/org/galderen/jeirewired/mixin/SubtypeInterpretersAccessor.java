/*
 * Mixin accessor that reads the private map field of JEI's SubtypeInterpreters, keyed by Object,
 * with wildcard interpreter values.
 */
package org.galderen.jeirewired.mixin;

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
