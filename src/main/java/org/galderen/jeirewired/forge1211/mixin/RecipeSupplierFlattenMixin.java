/*
 * Replaces the per-role lambda that IngredientSupplierBuilder runs while building an ingredient
 * supplier, storing one flat immutable list per role in the target map. The injection is optional
 * (require = 0), so if the named lambda is not found the original code simply runs. It also defers
 * to the original whenever RegistrationWork.enabled() is false.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSupplierBuilder;

import org.galderen.jeirewired.forge1211.shared.jeirewired.RegistrationWork;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IngredientSupplierBuilder.class, remap = false)
public abstract class RecipeSupplierFlattenMixin {
    /**
     * Flattens a role's slots into one immutable ingredient list.
     * Keeps slot order and duplicates; null ingredients are skipped.
     */
    @Inject(
            method = "lambda$buildIngredientSupplier$2(Ljava/util/Map;Lmezz/jei/api/recipe/RecipeIngredientRole;Ljava/util/List;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void jeirewired$flattenIngredients(Map<RecipeIngredientRole, List<ITypedIngredient<?>>> target, RecipeIngredientRole role, List<IngredientSlotBuilder> slots, CallbackInfo callback) {
        // Only plain ArrayLists of plain slot builders are handled here; anything else falls back to JEI.
        if (!RegistrationWork.enabled() || slots.getClass() != ArrayList.class) return;
        // A first pass checks every slot before anything is written. A null or subclassed slot
        // therefore returns to the original lambda with the target map untouched.
        for (int i = 0; i < slots.size(); i++) {
            IngredientSlotBuilder slot = slots.get(i);
            if (slot == null || slot.getClass() != IngredientSlotBuilder.class) return;
        }
        ArrayList<ITypedIngredient<?>> values = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            List<ITypedIngredient<?>> inputs = slots.get(i).getAllIngredients();
            for (int j = 0; j < inputs.size(); j++) {
                ITypedIngredient<?> ingredient = inputs.get(j);
                if (ingredient != null) values.add(ingredient);
            }
        }
        // List.copyOf yields an immutable list and accepts it because nulls were filtered out. No
        // slots, or only null ingredients, map the role to an empty list. Example: slots holding
        // [a, b] and [null, b] give [a, b, b].
        target.put(role, List.copyOf(values));
        // Cancel only after the put, so the original lambda body is skipped only when this role's
        // entry has been written.
        callback.cancel();
    }
}
