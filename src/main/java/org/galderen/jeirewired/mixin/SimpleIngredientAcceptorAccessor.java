/*
 * Exposes SimpleIngredientAcceptor's private ingredients list and its ingredientManager field
 * through getters that Mixin generates. Callers reach them by casting an acceptor to this
 * interface.
 */
package org.galderen.jeirewired.mixin;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SimpleIngredientAcceptor.class, remap = false)
public interface SimpleIngredientAcceptorAccessor {
    /**
     * Returns the acceptor's own list object, not a copy, so changes made through it alter the
     * acceptor.
     */
    @Accessor("ingredients")
    List<ITypedIngredient<?>> jeirewired$ingredients();

    @Accessor("ingredientManager")
    IIngredientManager jeirewired$ingredientManager();
}
