/*
 * Intercepts, at its start, the method lambda$buildIngredientSupplier$2 of
 * IngredientSupplierBuilder, which fills a role-to-ingredients map from slot builders. The hook
 * acts only when RegistrationWork is enabled, the slot list is exactly an ArrayList and every slot
 * is exactly an IngredientSlotBuilder. It then gathers the non-null ingredients of all slots, in
 * slot order, into one immutable list under the role, and cancels the original. In every other
 * case the original runs; require = 0 lets loading continue if that method is not found.
 */
package org.galderen.jeirewired.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSupplierBuilder;

import org.galderen.shared.jeirewired.RegistrationWork;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IngredientSupplierBuilder.class, remap = false)
public abstract class RecipeSupplierFlattenMixin {
    @Inject(
        method = "lambda$buildIngredientSupplier$2(Ljava/util/Map;Lmezz/jei/api/recipe/RecipeIngredientRole;Ljava/util/List;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void jeirewired$flattenIngredients(
        Map<RecipeIngredientRole, List<ITypedIngredient<?>>> result,
        RecipeIngredientRole role,
        List<IngredientSlotBuilder> slots,
        CallbackInfo callback
    ) {
        // Requiring the exact ArrayList class keeps the indexed get calls in the loops below
        // constant-time; any other list type returns early to JEI's code.
        if (!RegistrationWork.enabled() || slots.getClass() != ArrayList.class) {
            return;
        }
        // Only plain slot builders are flattened; anything else falls back to JEI
        for (int i = 0; i < slots.size(); i++) {
            IngredientSlotBuilder slot = slots.get(i);
            // A single null or subclassed slot aborts before anything is written, so this hook
            // never leaves result half-filled.
            if (slot == null || slot.getClass() != IngredientSlotBuilder.class) {
                return;
            }
        }
        ArrayList<ITypedIngredient<?>> ingredients = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            List<ITypedIngredient<?>> slotIngredients = slots.get(i).getAllIngredients();
            for (int j = 0; j < slotIngredients.size(); j++) {
                ITypedIngredient<?> ingredient = slotIngredients.get(j);
                // Null entries are dropped. Example: slots yielding [a, null] and [b] produce [a,
                // b].
                if (ingredient != null) {
                    ingredients.add(ingredient);
                }
            }
        }
        // List.copyOf makes the stored list unmodifiable and would throw on nulls, which the
        // filter above keeps out.
        result.put(role, List.copyOf(ingredients));
        // Cancelling stops the original from also putting its own list for the same role.
        callback.cancel();
    }
}
