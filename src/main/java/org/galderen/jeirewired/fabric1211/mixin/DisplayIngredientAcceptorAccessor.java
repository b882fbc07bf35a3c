/*
 * Mixin accessor exposing DisplayIngredientAcceptor's private ingredientManager field and its
 * addIngredient method. Callers cast an acceptor to this interface to read the manager or to
 * append a typed ingredient directly.
 */
package org.galderen.jeirewired.fabric1211.mixin;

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
