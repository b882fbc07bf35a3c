/*
 * Redirects both acceptor calls in IngredientSlotBuilder.addIngredients, the typed-list one and
 * the displayed Ingredient one, to RecipeIngredientBatches. Whatever that helper returns replaces
 * the acceptor JEI would have received.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.jeirewired.forge1211.shared.jeirewired.RecipeIngredientBatches;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes single-type slot inputs through {@link RecipeIngredientBatches}.
 */
@Mixin(value = IngredientSlotBuilder.class, remap = false)
public abstract class IngredientSlotBuilderMixin {

    /**
     * Receives the acceptor, type and values that JEI passed, so the helper decides how the list
     * is appended.
     */
    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;addIngredients(Lmezz/jei/api/ingredients/IIngredientType;Ljava/util/List;)Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;"))
    private <T> SimpleIngredientAcceptor jeirewired$appendSingleInput(
            SimpleIngredientAcceptor ingredients,
            IIngredientType<T> type,
            List<T> values
    ) {
        return RecipeIngredientBatches.add(ingredients, type, values);
    }

    /**
     * Does the same for a displayed vanilla Ingredient, passing its acceptor on unchanged.
     */
    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;addIngredients(Lnet/minecraft/world/item/crafting/Ingredient;)Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;"))
    private DisplayIngredientAcceptor jeirewired$appendSingleDisplayInput(
            DisplayIngredientAcceptor ingredients,
            Ingredient displayed
    ) {
        return RecipeIngredientBatches.addDisplay(ingredients, displayed);
    }
}
