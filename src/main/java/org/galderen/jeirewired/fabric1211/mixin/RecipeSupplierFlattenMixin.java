/*
 * Replaces a lambda inside IngredientSupplierBuilder.buildIngredientSupplier that fills the
 * per-role ingredient map. When RegistrationWork is enabled and every slot is a plain
 * IngredientSlotBuilder in a plain ArrayList, all non-null ingredients from all slots are
 * collected in slot order. They are stored under the role as one unmodifiable list. In every other
 * case the original lambda body runs.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSupplierBuilder;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.RegistrationWork;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IngredientSupplierBuilder.class, remap = false)
public abstract class RecipeSupplierFlattenMixin {
    /**
     * require = 0 makes a missing lambda name a silent no-op, so the original code then runs
     * unchanged.
     */
    @Inject(
            method = "lambda$buildIngredientSupplier$2(Ljava/util/Map;Lmezz/jei/api/recipe/RecipeIngredientRole;Ljava/util/List;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private static void jeirewired$flattenIngredients(
            Map<RecipeIngredientRole, List<ITypedIngredient<?>>> target,
            RecipeIngredientRole role,
            List<IngredientSlotBuilder> slots,
            CallbackInfo callback) {
        // Exact-class tests send subclasses and other list types to the original body.
        if (!RegistrationWork.enabled() || slots.getClass() != ArrayList.class) {
            return;
        }
        // Every slot is checked before anything is built, so a null or subclassed slot returns
        // with the target map untouched.
        for (int i = 0; i < slots.size(); i++) {
            IngredientSlotBuilder slot = slots.get(i);
            if (slot == null || slot.getClass() != IngredientSlotBuilder.class) {
                return;
            }
        }

        // Example: slots [a, b] and [null, c] give [a, b, c].
        ArrayList<ITypedIngredient<?>> values = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            List<ITypedIngredient<?>> ingredients = slots.get(i).getAllIngredients();
            for (int j = 0; j < ingredients.size(); j++) {
                ITypedIngredient<?> ingredient = ingredients.get(j);
                if (ingredient != null) {
                    values.add(ingredient);
                }
            }
        }
        // List.copyOf rejects null elements, which is why nulls are filtered above; put replaces
        // any list already stored for this role.
        target.put(role, List.copyOf(values));
        callback.cancel();
    }
}
