/*
 * Gives access to DisplayIngredientAcceptor's ingredientManager field and its addIngredient
 * method.
 */
package org.galderen.jeirewired.neo1211.mixin;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = DisplayIngredientAcceptor.class, remap = false)
public interface DisplayIngredientAcceptorAccessor {
    @Accessor("ingredientManager")
    IIngredientManager jeirewired$ingredientManager();

    @Invoker("addIngredient")
    void jeirewired$appendIngredient(ITypedIngredient<?> ingredient);
}
