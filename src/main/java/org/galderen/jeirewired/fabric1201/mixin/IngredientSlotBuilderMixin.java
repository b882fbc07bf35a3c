/*
 * Within the slot builder's addIngredients, both acceptor calls, the typed-list form and the
 * class_1856 form, are routed through RecipeIngredientBatches. That helper receives the acceptor
 * and the original arguments, and whatever acceptor it returns is what the builder continues with.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.class_1856;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.RecipeIngredientBatches;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientSlotBuilder.class, remap = false)
public abstract class IngredientSlotBuilderMixin {
    /**
     * Replaces the typed-list call; the value RecipeIngredientBatches.add returns stands in for
     * the acceptor that the original call would have returned.
     */
    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;addIngredients(Lmezz/jei/api/ingredients/IIngredientType;Ljava/util/List;)Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;"))
    private <T> SimpleIngredientAcceptor jeirewired$appendSingleInput(
        SimpleIngredientAcceptor acceptor,
        IIngredientType<T> type,
        List<T> values
    ) {
        return RecipeIngredientBatches.add(acceptor, type, values);
    }

    /**
     * Replaces the class_1856 call in the same way, through RecipeIngredientBatches.addDisplay.
     */
    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;addIngredients(Lnet/minecraft/class_1856;)Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;"))
    private DisplayIngredientAcceptor jeirewired$appendSingleDisplayInput(
        DisplayIngredientAcceptor acceptor,
        class_1856 ingredient
    ) {
        return RecipeIngredientBatches.addDisplay(acceptor, ingredient);
    }
}
