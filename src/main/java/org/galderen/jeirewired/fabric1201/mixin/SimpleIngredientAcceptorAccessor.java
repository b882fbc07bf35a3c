/*
 * Exposes the private ingredients list and ingredient manager of JEI's SimpleIngredientAcceptor;
 * callers cast an acceptor to this interface and call the two generated getters.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SimpleIngredientAcceptor.class, remap = false)
public interface SimpleIngredientAcceptorAccessor {

    @Accessor("ingredients")
    List<ITypedIngredient<?>> jeirewired$ingredients();

    @Accessor("ingredientManager")
    IIngredientManager jeirewired$ingredientManager();
}
