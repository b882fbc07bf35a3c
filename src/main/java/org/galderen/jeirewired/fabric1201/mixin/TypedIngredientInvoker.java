/*
 * Lets other code call TypedIngredient's private static createAndFilterInvalid through a static
 * method on this interface, passing the helper, type, value and both check flags straight through.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.TypedIngredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = TypedIngredient.class, remap = false)
public interface TypedIngredientInvoker {
    @Invoker("createAndFilterInvalid")
    static <T> ITypedIngredient<T> jeirewired$validate(
            IIngredientHelper<T> helper,
            IIngredientType<T> type,
            T value,
            boolean gotAuthoritativeInput,
            boolean safeToCheckIfInvalid) {
        // Mixin replaces this body when it applies the invoker.
        throw new AssertionError();
    }
}
