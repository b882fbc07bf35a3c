/*
 * Routes the two ingredient-adding calls made inside IngredientSlotBuilder.addIngredients through
 * RecipeIngredientBatches. The typed-list call on SimpleIngredientAcceptor goes to add, and the
 * Ingredient call on DisplayIngredientAcceptor goes to addDisplay. The builder then continues with
 * whatever acceptor these helpers return, in place of the one the replaced call returned.
 */
package org.galderen.jeirewired.mixin;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.shared.jeirewired.RecipeIngredientBatches;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientSlotBuilder.class, remap = false)
public abstract class IngredientSlotBuilderMixin {
    /**
     * Following the Redirect convention for an instance call, the receiving acceptor arrives
     * first, followed by the original call's type and value list.
     */
    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;addIngredients(Lmezz/jei/api/ingredients/IIngredientType;Ljava/util/List;)Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;"))
    private <T> SimpleIngredientAcceptor jeirewired$appendSingleInput(
        SimpleIngredientAcceptor acceptor,
        IIngredientType<T> type,
        List<T> values
    ) {
        // The returned acceptor stands in for the original call's result, so it is what
        // addIngredients keeps working with.
        return RecipeIngredientBatches.add(acceptor, type, values);
    }

    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;addIngredients(Lnet/minecraft/world/item/crafting/Ingredient;)Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;"))
    private DisplayIngredientAcceptor jeirewired$appendSingleDisplayInput(
        DisplayIngredientAcceptor acceptor,
        Ingredient ingredient
    ) {
        // Takes the whole Ingredient rather than a resolved list, so the batching helper decides
        // how its matching stacks are expanded.
        return RecipeIngredientBatches.addDisplay(acceptor, ingredient);
    }
}
