package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.class_1856;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.RecipeIngredientBatches;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = IngredientSlotBuilder.class, remap = false)
public abstract class IngredientSlotBuilderMixin {
    /**
     * Adds the whole value list through RecipeIngredientBatches and returns the acceptor it hands
     * back.
     */
    private <T> SimpleIngredientAcceptor jeirewired$appendSingleInput(
        SimpleIngredientAcceptor acceptor,
        IIngredientType<T> type,
        List<T> values
    ) {
        return RecipeIngredientBatches.add(acceptor, type, values);
    }

    /**
     * Adds a display ingredient through RecipeIngredientBatches and returns the acceptor it hands
     * back.
     */
    private DisplayIngredientAcceptor jeirewired$appendSingleDisplayInput(
        DisplayIngredientAcceptor acceptor,
        class_1856 ingredient
    ) {
        return RecipeIngredientBatches.addDisplay(acceptor, ingredient);
    }
}
