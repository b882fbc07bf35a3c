/*
 * Exposes the private map field of SubtypeInterpreters, which holds ISubtypeInterpreter values
 * under Object keys and is reached through SubtypeManagerAccessor.
 */
package org.galderen.jeirewired.neo1211.mixin;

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
