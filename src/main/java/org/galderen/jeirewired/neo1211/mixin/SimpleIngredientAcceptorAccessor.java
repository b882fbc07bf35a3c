/*
 * Exposes SimpleIngredientAcceptor's private ingredients list and ingredient manager. Code reads
 * them by casting an acceptor instance to this interface, which Mixin applies to that class.
 */
package org.galderen.jeirewired.neo1211.mixin;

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
