/*
 * Replaces the IngredientSupplierBuilder step that turns one role's slot builders into its
 * ingredient list, flattening the ingredients of all slots into a single immutable list stored
 * under that role. It acts only when RegistrationWork is enabled and every input matches the exact
 * types checked; otherwise the original lambda runs untouched.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSupplierBuilder;

import org.galderen.jeirewired.neo1211.shared.jeirewired.RegistrationWork;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IngredientSupplierBuilder.class, remap = false)
public abstract class RecipeSupplierFlattenMixin {
    /**
     * require = 0 lets loading continue even if no method with this name and signature exists; the
     * hook is then simply absent.
     */
    @Inject(method = "lambda$buildIngredientSupplier$2(Ljava/util/Map;Lmezz/jei/api/recipe/RecipeIngredientRole;Ljava/util/List;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private static void jeirewired$flattenIngredients(Map<RecipeIngredientRole, List<ITypedIngredient<?>>> map, RecipeIngredientRole role, List<IngredientSlotBuilder> input, CallbackInfo ci) {
        if (!RegistrationWork.enabled()) {
            return;
        }
        if (input.getClass() != ArrayList.class) {
            return;
        }
        // All slots are checked before anything is built, so a rejected input never leaves a
        // partial entry in the map.
        for (int index = 0; index < input.size(); index++) {
            IngredientSlotBuilder slot = input.get(index);
            if (slot == null || slot.getClass() != IngredientSlotBuilder.class) {
                return;
            }
        }
        ArrayList<ITypedIngredient<?>> values = new ArrayList<>();
        for (int slotIndex = 0; slotIndex < input.size(); slotIndex++) {
            List<ITypedIngredient<?>> slotValues = input.get(slotIndex).getAllIngredients();
            for (int valueIndex = 0; valueIndex < slotValues.size(); valueIndex++) {
                ITypedIngredient<?> value = slotValues.get(valueIndex);
                // Nulls are dropped because List.copyOf throws on null elements. Example: slots
                // holding [x, null] and [y] give [x, y].
                if (value != null) {
                    values.add(value);
                }
            }
        }
        map.put(role, List.copyOf(values));
        ci.cancel();
    }
}
