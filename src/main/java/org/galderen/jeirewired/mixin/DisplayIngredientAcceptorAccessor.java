/*
 * Mixin accessor exposing DisplayIngredientAcceptor's ingredientManager field and its
 * addIngredient method, so other code can read the manager and append a typed ingredient directly
 * on an acceptor.
 */
package org.galderen.jeirewired.mixin;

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
