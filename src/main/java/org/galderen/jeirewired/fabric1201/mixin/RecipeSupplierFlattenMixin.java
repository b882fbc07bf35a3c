/*
 * Replaces JEI's per-role lambda in buildIngredientSupplier when RegistrationWork is enabled and
 * every slot is a plain IngredientSlotBuilder held in an ArrayList. In that case the role maps to
 * one immutable list of all slot ingredients, in slot order. Any other case returns without
 * cancelling, and JEI's lambda runs unchanged. If the lambda cannot be found, require = 0 lets the
 * mixin apply without this injection.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSupplierBuilder;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.RegistrationWork;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IngredientSupplierBuilder.class, remap = false)
public abstract class RecipeSupplierFlattenMixin {

    @Inject(
            method =
                    "lambda$buildIngredientSupplier$2(Ljava/util/Map;Lmezz/jei/api/recipe/RecipeIngredientRole;Ljava/util/List;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private static void jeirewired$flattenIngredients(
            Map<RecipeIngredientRole, List<ITypedIngredient<?>>> target,
            RecipeIngredientRole role,
            List<IngredientSlotBuilder> slots,
            CallbackInfo ci) {
        // These are exact class checks rather than instanceof, so subclasses of ArrayList also
        // fall back to JEI.
        if (!RegistrationWork.enabled() || slots.getClass() != ArrayList.class) {
            return;
        }
        // Only plain slot builders are flattened; anything else keeps JEI's own handling.
        for (int i = 0; i < slots.size(); i++) {
            Object slot = slots.get(i);
            if (slot == null || slot.getClass() != IngredientSlotBuilder.class) {
                return;
            }
        }

        ArrayList<ITypedIngredient<?>> flat = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            IngredientSlotBuilder slot = slots.get(i);
            List<ITypedIngredient<?>> ingredients = slot.getAllIngredients();
            for (int j = 0; j < ingredients.size(); j++) {
                ITypedIngredient<?> ingredient = ingredients.get(j);
                // Nulls are dropped because List.copyOf throws on a null element; for example,
                // slots [[a, b], [null, c]] give [a, b, c].
                if (ingredient != null) {
                    flat.add(ingredient);
                }
            }
        }
        // Map.put replaces any list already stored for this role.
        target.put(role, List.copyOf(flat));
        ci.cancel();
    }
}
