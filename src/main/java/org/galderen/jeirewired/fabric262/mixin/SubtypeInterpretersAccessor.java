/*
 * Generated accessor for the map field of SubtypeInterpreters, letting other code cast an instance
 * to this interface and read its keys and subtype interpreters.
 */
package org.galderen.jeirewired.fabric262.mixin;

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
