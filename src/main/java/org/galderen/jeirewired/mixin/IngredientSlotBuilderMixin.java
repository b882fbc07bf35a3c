package org.galderen.jeirewired.mixin;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.shared.jeirewired.RecipeIngredientBatches;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Both helpers hand their arguments straight to RecipeIngredientBatches.
 */
@Mixin(value = IngredientSlotBuilder.class, remap = false)
public abstract class IngredientSlotBuilderMixin {
    /**
     * The caller goes on with the returned acceptor, which need not be the one passed in.
     */
    private <T> SimpleIngredientAcceptor jeirewired$appendSingleInput(
        SimpleIngredientAcceptor acceptor,
        IIngredientType<T> type,
        List<T> values
    ) {
        return RecipeIngredientBatches.add(acceptor, type, values);
    }

    private DisplayIngredientAcceptor jeirewired$appendSingleDisplayInput(
        DisplayIngredientAcceptor acceptor,
        Ingredient ingredient
    ) {
        return RecipeIngredientBatches.addDisplay(acceptor, ingredient);
    }
}
