/*
 * Exposes the private map field of JEI's SubtypeInterpreters through a generated getter; it
 * returns the field itself, so changes to it reach JEI.
 */
package org.galderen.jeirewired.fabric263.mixin;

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
