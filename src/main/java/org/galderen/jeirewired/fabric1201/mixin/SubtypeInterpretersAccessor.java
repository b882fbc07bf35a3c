/*
 * Reads the map field of JEI's SubtypeInterpreters, keyed by Object and holding interpreters of
 * any ingredient type; Mixin generates the getter, and callers cast an instance to this interface.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Map;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads registered subtype interpreters.
 */
@Mixin(value = SubtypeInterpreters.class, remap = false)
public interface SubtypeInterpretersAccessor {
    /**
     * Returns the field's map itself, so changes made through it are seen by JEI.
     */
    @Accessor("map")
    Map<Object, ISubtypeInterpreter<?>> jeirewired$map();
}
