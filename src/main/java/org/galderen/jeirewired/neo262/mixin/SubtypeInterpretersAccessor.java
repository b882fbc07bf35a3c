/*
 * Exposes the private map field of SubtypeInterpreters, which holds the ISubtypeInterpreter
 * registered for each key.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Map;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubtypeInterpreters.class, remap = false)
public interface SubtypeInterpretersAccessor {

    /**
     * The accessor returns the field's current value, the map object itself.
     */
    @Accessor("map")
    Map<Object, ISubtypeInterpreter<?>> jeirewired$map();
}
