/*
 * Makes JEI's TypedIngredient.createAndFilterInvalid factory callable as a static method through a
 * Mixin invoker.
 */
package org.galderen.jeirewired.mixin;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.TypedIngredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = TypedIngredient.class, remap = false)
public interface TypedIngredientInvoker {
    /**
     * Exposes JEI's existing validation factory.
     */
    @Invoker("createAndFilterInvalid")
    static <T> ITypedIngredient<T> jeirewired$validate(
            IIngredientHelper<T> ingredientHelper,
            IIngredientType<T> ingredientType,
            T ingredient,
            boolean checkNbt,
            boolean errorOnInvalid
    ) {
        // Mixin replaces this body when the invoker is applied. Reaching the throw means the
        // invoker was not applied.
        throw new AssertionError();
    }
}
