/*
 * Mixin accessor exposing SimpleIngredientAcceptor's private ingredients list and ingredient
 * manager.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SimpleIngredientAcceptor.class, remap = false)
public interface SimpleIngredientAcceptorAccessor {
    /**
     * Mixin accessor getters return the field's object itself, so changes to this list affect the
     * acceptor.
     */
    @Accessor("ingredients")
    List<ITypedIngredient<?>> jeirewired$ingredients();

    @Accessor("ingredientManager")
    IIngredientManager jeirewired$ingredientManager();
}
