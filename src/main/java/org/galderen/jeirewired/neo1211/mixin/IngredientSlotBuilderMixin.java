/*
 * Routes the two bulk ingredient additions in IngredientSlotBuilder through
 * RecipeIngredientBatches: typed value lists go through add, and Minecraft Ingredient values go
 * through addDisplay. Each redirect gets the acceptor the original call targeted, and whatever the
 * helper returns is used as that call's result. The helper therefore decides how the values reach
 * the acceptor.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.jeirewired.neo1211.shared.jeirewired.RecipeIngredientBatches;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientSlotBuilder.class, remap = false)
public abstract class IngredientSlotBuilderMixin {
	/**
	 * Matches only the addIngredients(type, list) overload; the type and list arrive unchanged.
	 */
	@Redirect(method = "addIngredients(Lmezz/jei/api/ingredients/IIngredientType;Ljava/util/List;)Lmezz/jei/api/gui/builder/IRecipeSlotBuilder;", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;addIngredients(Lmezz/jei/api/ingredients/IIngredientType;Ljava/util/List;)Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;"))
	private <T> SimpleIngredientAcceptor jeirewired$appendSingleInput(
		SimpleIngredientAcceptor acceptor,
		IIngredientType<T> type,
		List<T> values
	) {
		return RecipeIngredientBatches.add(acceptor, type, values);
	}

	/**
	 * Matches only the Ingredient overload; the original DisplayIngredientAcceptor.addIngredients
	 * call is not made here.
	 */
	@Redirect(method = "addIngredients(Lnet/minecraft/world/item/crafting/Ingredient;)Lmezz/jei/api/gui/builder/IRecipeSlotBuilder;", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;addIngredients(Lnet/minecraft/world/item/crafting/Ingredient;)Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;"))
	private DisplayIngredientAcceptor jeirewired$appendSingleDisplayInput(
		DisplayIngredientAcceptor acceptor,
		Ingredient ingredient
	) {
		return RecipeIngredientBatches.addDisplay(acceptor, ingredient);
	}
}
